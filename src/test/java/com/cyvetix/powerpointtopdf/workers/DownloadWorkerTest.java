/*
 * Runs the download work over a record and a finished entry set up as creation and delivery leave
 * them. It checks what is copied to the public Downloads folder, the record state written back,
 * and the notification or toast shown. finished() has to run before download(), which enqueues the
 * work through DownloadFileService and waits until WorkManager reports it succeeded. The
 * permission grant and the WorkManager reset in setUp give each test the same start.
 */
package com.cyvetix.powerpointtopdf.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.TestHost;
import com.cyvetix.powerpointtopdf.activities.FileChooserListActivity;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.receivers.NotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.download.DownloadFileService;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    private Application context;
    private AppPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Granted by default; the denied-permission test revokes it before making its record.
        shadowOf(context).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        TestHost.startWorkManager();
    }

    /** A record in the given state and its finished entry, as PDF creation and delivery leave them. */
    private ConversionJob finished(int state, boolean withSource) throws Exception {
        // The source is named slides.jpg but holds PDF bytes. The copy in Downloads is expected as
        // slides.pdf, the base name with the pdf extension.
        File pdf = new File(context.getFilesDir(), "slides.jpg");
        // Skipping the write leaves no source file, which is what the missing-source test needs.
        if (withSource) {
            try (FileOutputStream out = new FileOutputStream(pdf)) {
                out.write("%PDF-1.4".getBytes());
            }
        }
        ConversionJob record = new ConversionJob();
        record.setUniqueId("job-1");
        record.setFileName("slides.jpg");
        record.setFilePath(pdf.getPath());
        record.setStatus("PROCESSED");
        record.setState(state);
        record.setExtension("pdf");
        // The record and the entry share the id job-1 and the same path.
        prefs.saveFileRecord(record);

        ConversionJob entry = new ConversionJob();
        entry.setUniqueId("job-1");
        entry.setFileName("slides.jpg");
        entry.setSourcePath(pdf.getPath());
        entry.setFormat("pdf");
        entry.setStatus("PROCESSED");
        // The entry goes into the finished list that getFinishedFiles reads back.
        prefs.addFile(entry);
        return record;
    }

    /** Enqueues the download work as the delivery step does and waits until it has run. */
    private void download() throws Exception {
        new DownloadFileService(context).scheduleWork();
        TestHost.waitFor(() -> {
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("download_worker").get();
            // Only the first work with the tag is checked. Even the failing-download test waits
            // for SUCCEEDED, so the work is expected to report success whatever happens to the
            // copy.
            return work.get(0).getState() == WorkInfo.State.SUCCEEDED;
        });
    }

    private static File inDownloads(String name) {
        // The public Downloads folder on the shadowed storage, where the copy is expected to land.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void finishedPdfIsCopiedToDownloadsAndAnnounced() throws Exception {
        finished(2, true);

        download();

        assertTrue(inDownloads("slides.pdf").exists());
        ConversionJob record = prefs.getFileRecordList().get(0);
        // The state goes from 2 to 4, and the output path names the copy in Downloads.
        assertEquals(4, record.getState());
        assertEquals(inDownloads("slides.pdf").getPath(), record.getOutputPath());
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // A single notification on the Conversions channel, titled with conversion_complete.
        assertEquals("Conversions", posted.get(0).getChannelId());
        assertEquals(context.getString(R.string.conversion_complete), shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void visibleChooserKeepsTheNotificationQuiet() throws Exception {
        finished(2, true);
        // Robolectric registers manifest receivers without their priority: give the notification
        // receiver the lowest, as the manifest declares, so that it comes last as on a device.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NotificationReceiver) {
                wrapper.getIntentFilter().setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
            }
        }
        // With a chooser open, the record still reaches state 4, but no notification is posted.
        Robolectric.buildActivity(FileChooserListActivity.class).setup();

        download();

        assertEquals(4, prefs.getFileRecordList().get(0).getState());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void deniedStoragePermissionLeavesTheRecordRunning() throws Exception {
        // Denied before the record is made, which overrides the grant from setUp.
        shadowOf(context).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        finished(2, true);

        download();

        // The state stays 2, the permission toast is shown and no copy is made.
        assertEquals(2, prefs.getFileRecordList().get(0).getState());
        assertEquals(context.getString(R.string.permission_denied_download), ShadowToast.getTextOfLatestToast());
        assertFalse(inDownloads("slides.pdf").exists());
    }

    @Test
    public void missingSourceFailsTheDownload() throws Exception {
        finished(2, false);

        download();

        // A missing source sets state 9 and posts the download_failed_c notification instead of
        // the completion one.
        assertEquals(9, prefs.getFileRecordList().get(0).getState());
        assertFalse(inDownloads("slides.pdf").exists());
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(context.getString(R.string.download_failed_c), shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void entryOfARecordNotRunningIsOnlyWrittenBack() throws Exception {
        // A record in state 4 gets no copy and no notification, yet its entry stays in the
        // finished list.
        finished(4, true);

        download();

        assertFalse(inDownloads("slides.pdf").exists());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, prefs.getFinishedFiles().size());
    }
}
