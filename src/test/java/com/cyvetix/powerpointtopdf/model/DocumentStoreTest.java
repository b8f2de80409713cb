/*
 * Checks how AppPreferences keeps conversion records and the pending queue. Records written
 * through one AppPreferences are read back by a separate DocumentStore. The running, processed and
 * failed lists are picked by each record's state and status, and queue removal matches by file
 * path. job() builds records whose file name comes from the id, and ids() reduces a list to record
 * ids so that both content and order can be compared.
 */
package com.cyvetix.powerpointtopdf.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {

    private Application context;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
    }

    /**
     * The file name is the id plus ".jpg", so job("a", ...) gets "a.jpg", which the first test
     * reads back as the record's name.
     */
    private static ConversionJob job(String id, String status, int state, String path) {
        ConversionJob job = new ConversionJob();
        job.setUniqueId(id);
        job.setFileName(id + ".jpg");
        job.setStatus(status);
        job.setState(state);
        job.setFilePath(path);
        return job;
    }

    private static List<String> ids(List<ConversionJob> jobs) {
        List<String> ids = new ArrayList<>();
        for (ConversionJob job : jobs) {
            // getRecordId is expected to give back the id set through setUniqueId, which is what
            // the assertions compare.
            ids.add(job.getRecordId());
        }
        return ids;
    }

    @Test
    public void recordsOutliveTheStoreInstance() {
        ConversionJob record = job("a", "RUNNING", 2, "file:///sdcard/a.jpg");
        prefs.saveFileRecord(record);
        record.setStatus("PROCESSED");
        record.setFilePath("/data/a.jpg");
        // The update follows the save, so the read-back has to show the updated status and path
        // rather than the saved ones.
        prefs.updateFileRecord(record);

        // A fresh DocumentStore, not the prefs object, so the values have to come from what was
        // stored.
        List<ConversionJob> read = new DocumentStore(context).getFileRecordList();

        assertEquals(1, read.size());
        assertEquals("PROCESSED", read.get(0).getStatus());
        assertEquals("/data/a.jpg", read.get(0).getFilePath());
        assertEquals("a.jpg", read.get(0).getName());
    }

    @Test
    public void runningProcessedAndFailedFollowStateAndStatus() {
        prefs.saveFileRecord(job("running", "RUNNING", 2, "r"));
        prefs.saveFileRecord(job("processed", "PROCESSED", 2, "p"));
        prefs.saveFileRecord(job("downloaded", "PROCESSED", 4, "d"));
        prefs.saveFileRecord(job("creation-failed", "RUNNING", 5, "c"));
        prefs.saveFileRecord(job("download-failed", "PROCESSED", 9, "f"));

        // State 2 counts as running with either status, while processed needs both state 2 and
        // PROCESSED. States 5 and 9 are failed whatever the status, state 4 is in none of the
        // three lists, and each list keeps save order.
        assertEquals(Arrays.asList("running", "processed"), ids(prefs.getRunningFiles()));
        assertEquals(Arrays.asList("processed"), ids(prefs.getProcessedFiles()));
        assertEquals(Arrays.asList("creation-failed", "download-failed"), ids(prefs.getFailedFiles()));
    }

    @Test
    public void queueRemovalGoesByFilePath() {
        prefs.saveFileList(new ArrayList<>(Arrays.asList(
                job("a", "RUNNING", 2, "file:///a.jpg"), job("b", "RUNNING", 2, "file:///b.jpg"))));

        // The id matches neither queued job but the path matches a, so a is removed by path alone
        // and b stays.
        prefs.removeFileFromQueue(job("other-id", "RUNNING", 2, "file:///a.jpg"));

        assertEquals(Arrays.asList("b"), ids(prefs.getPendingFiles()));
    }
}
