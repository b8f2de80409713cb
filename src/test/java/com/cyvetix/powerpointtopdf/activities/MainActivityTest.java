/*
 * Checks both ends of the main screen. A file picked in the chooser and handed back as an activity
 * result has to land in AppPreferences' pending queue with job id 3 scheduled. A saved record has
 * to show in the records list after the refresh broadcast. setUp builds MainActivity once per test
 * with storage mounted, so each test works on that live activity.
 */
package com.cyvetix.powerpointtopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.TestHost;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application context;
    private AppPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickFromTheChooserIsQueuedForPdfCreation() throws Exception {
        // Created before the chooser is built, because the chooser scans storage when it starts.
        File cat = FileChooserListActivityTest.makeFile("Pictures/cat.jpg");

        main.findViewById(R.id.choose_files_button).performClick();
        // The click starts the chooser for a result. The chooser is built from that same intent,
        // and its result code and intent are passed back to the main screen with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FileChooserListActivity chooser = Robolectric.buildActivity(FileChooserListActivity.class, started.intent).setup().get();
        TestHost.waitFor(() -> chooser.findViewById(R.id.filechooser_progress_bar).getVisibility() == View.GONE);
        ((ListView) chooser.findViewById(R.id.filechooser_activity_list_view)).performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        List<ConversionJob> queue = prefs.getPendingFiles();
        assertEquals(1, queue.size());
        assertEquals("file://" + cat.getPath(), queue.get(0).getFilePath());
        // Queuing is expected to schedule a JobScheduler job with id 3.
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3));
    }

    @Test
    public void savedRecordAppearsOnRefresh() throws Exception {
        ConversionJob record = new ConversionJob();
        record.setUniqueId("job-1");
        record.setFileName("slides.jpg");
        record.setStatus("RUNNING");
        record.setExtension("pdf");
        // Written straight to the store, so the list can show it only once the refresh broadcast
        // arrives.
        prefs.saveFileRecord(record);

        // The second argument is the receiver permission, so only receivers that hold it get the
        // refresh.
        context.sendBroadcast(new Intent("com.cyvetix.powerpointtopdf.ACTION_REFRESH_UI"), "com.cyvetix.powerpointtopdf.PRIVATE");
        // The condition is already true, so the loop never runs. The final idle of the main looper
        // still delivers the broadcast and lets the adapter update.
        TestHost.waitFor(() -> true);

        RecyclerView records = main.findViewById(R.id.records_recycler_view);
        assertEquals(1, records.getAdapter().getItemCount());
        // Row 0 is expected to show the stored file name and status text exactly.
        FileViewHolder row = (FileViewHolder) records.findViewHolderForAdapterPosition(0);
        assertEquals("slides.jpg", row.filenameText.getText().toString());
        assertEquals("RUNNING", row.statusText.getText().toString());
    }
}
