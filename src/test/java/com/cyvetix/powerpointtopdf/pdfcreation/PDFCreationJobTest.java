/*
 * Runs PDFCreationJob and PDFDeliveryJob as JobScheduler would, over real PNG and JPEG files
 * written to the cache directory. The resulting PDFs are read with PdfBox to check page counts,
 * page sizes and where each image is drawn. Each test saves its queue through AppPreferences
 * before running the job, and creation turns that queue into records with PDF paths. Delivery then
 * turns processed records into finished entries and enqueues download work. setUp resets
 * WorkManager so that the delivery work is counted in a fresh instance.
 */
package com.cyvetix.powerpointtopdf.pdfcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;
import androidx.work.WorkManager;

import com.cyvetix.powerpointtopdf.TestHost;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PDFCreationJobTest {

    private Application context;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
        TestHost.startWorkManager();
    }

    /** An image file of the given size, queued as the main screen queues a pick. */
    private ConversionJob queued(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // The extension is everything after the last dot, so "a.png" gives "png". ImageIO is told
        // "png" only for png and "jpg" for anything else.
        String type = name.substring(name.lastIndexOf('.') + 1);
        // A blank RGB image, since only its pixel size matters to the page checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), type.equals("png") ? "png" : "jpg", file);
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setExtension(type);
        job.setFilePath(Uri.fromFile(file).toString());
        return job;
    }

    private void create(int size, int asOneFile, ConversionJob... jobs) throws Exception {
        ArrayList<ConversionJob> queue = new ArrayList<>();
        for (ConversionJob job : jobs) {
            queue.add(job);
        }
        // The job reads this saved queue, so it has to be saved before runJob.
        prefs.saveFileList(queue);
        // The extras are 0, the page size and the merge flag. Across these tests, size 0 gives
        // image-sized pages, 1 gives A4 and 2 gives Letter, and merge flag 1 makes one PDF.
        TestHost.runJob(PDFCreationJob.class, PDFCreationJob.createJobExtras(0, size, asOneFile));
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
    }

    /** The width, height, x and y of the image drawn on the page, from its content stream. */
    private static float[] drawnImage(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            // The first cm operator is taken as the image's transform, a b c d e f, with its six
            // operands just before it. So i-6 is a, the width; i-3 is d, the height; i-2 and i-1
            // are e and f, the x and y.
            if (tokens.get(i) instanceof Operator && ((Operator) tokens.get(i)).getName().equals("cm")) {
                return new float[]{((COSNumber) tokens.get(i - 6)).floatValue(), ((COSNumber) tokens.get(i - 3)).floatValue(),
                        ((COSNumber) tokens.get(i - 2)).floatValue(), ((COSNumber) tokens.get(i - 1)).floatValue()};
            }
        }
        // A page with no cm operator fails the test here.
        throw new AssertionError("no image drawn");
    }

    @Test
    public void splitModeMakesOnePdfPerImageAndSchedulesDelivery() throws Exception {
        // Split mode: two images give two records, each a one-page PDF.
        create(0, 0, queued("a.png", 40, 20), queued("b.png", 30, 30));

        List<ConversionJob> records = prefs.getFileRecordList();
        assertEquals(2, records.size());
        for (ConversionJob record : records) {
            assertEquals("PROCESSED", record.getStatus());
            assertEquals(2, record.getState());
            try (PDDocument pdf = PDDocument.load(new File(record.getFilePath()))) {
                assertEquals(1, pdf.getNumberOfPages());
            }
        }
        // The queue is emptied, and job id 4 is scheduled for delivery.
        assertTrue(prefs.getPendingFiles().isEmpty());
        assertNotNull(scheduler().getPendingJob(4));
    }

    @Test
    public void mergeModeMakesOnePdfOfAllImages() throws Exception {
        // Merge flag 1 gives a single record whose PDF has one page per image.
        create(0, 1, queued("a.png", 40, 20), queued("b.png", 30, 30));

        List<ConversionJob> records = prefs.getFileRecordList();
        assertEquals(1, records.size());
        try (PDDocument pdf = PDDocument.load(new File(records.get(0).getFilePath()))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void pageSizesKeepTheImageProportions() throws Exception {
        create(0, 1, queued("a.png", 400, 200), queued("b.png", 400, 200), queued("c.png", 400, 200));
        // Merged pages of size 0 are the image itself.
        try (PDDocument pdf = PDDocument.load(new File(prefs.getFileRecordList().get(0).getFilePath()))) {
            PDRectangle box = pdf.getPage(0).getMediaBox();
            // At size 0 the page equals the image's pixels, 400 by 200 points, and the image is
            // drawn at full size.
            assertEquals(400, box.getWidth(), 0.5);
            assertEquals(200, box.getHeight(), 0.5);
            float[] image = drawnImage(pdf.getPage(0));
            assertEquals(400, image[0], 0.5);
            assertEquals(200, image[1], 0.5);
        }

        // The old record is removed so that get(0) after the next run reads the new one.
        prefs.removeFileRecord(prefs.getFileRecordList().get(0));
        create(1, 0, queued("a4.png", 400, 200));
        try (PDDocument pdf = PDDocument.load(new File(prefs.getFileRecordList().get(0).getFilePath()))) {
            PDRectangle box = pdf.getPage(0).getMediaBox();
            assertEquals(PDRectangle.A4.getWidth(), box.getWidth(), 0.5);
            assertEquals(PDRectangle.A4.getHeight(), box.getHeight(), 0.5);
            // Scaled to the page's width and centred vertically.
            float[] image = drawnImage(pdf.getPage(0));
            // 400 by 200 onto A4, 595 by 842: the scale is 595 / 400 = 1.4875 and the height is
            // 200 × 1.4875 = 297.5. The image sits at x 0 and y (842 − 297.5) / 2 = 272.25.
            assertEquals(595, image[0], 1);
            assertEquals(297.5, image[1], 1);
            assertEquals(0, image[2], 1);
            assertEquals((842 - 297.5) / 2, image[3], 1);
        }

        prefs.removeFileRecord(prefs.getFileRecordList().get(0));
        create(2, 0, queued("letter.png", 100, 400));
        try (PDDocument pdf = PDDocument.load(new File(prefs.getFileRecordList().get(0).getFilePath()))) {
            PDRectangle box = pdf.getPage(0).getMediaBox();
            assertEquals(PDRectangle.LETTER.getWidth(), box.getWidth(), 0.5);
            assertEquals(PDRectangle.LETTER.getHeight(), box.getHeight(), 0.5);
            // Scaled to the page's height and centred horizontally.
            float[] image = drawnImage(pdf.getPage(0));
            // 100 by 400 onto Letter, 612 by 792: the scale is 792 / 400 = 1.98, so the width is
            // 198 and x is (612 − 198) / 2 = 207.
            assertEquals(198, image[0], 1);
            assertEquals(792, image[1], 1);
            assertEquals((612 - 198) / 2, image[2], 1);
        }
    }

    @Test
    public void rotatedJpegIsTurnedUpright() throws Exception {
        ConversionJob photo = queued("photo.jpg", 400, 200);
        // ExifInterface is given a plain path, so the file URI is turned back into one.
        ExifInterface exif = new ExifInterface(Uri.parse(photo.getFilePath()).getPath());
        // Tags the 400 by 200 JPEG as rotated by 90 degrees, so the page is expected to be 200
        // wide and 400 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        create(0, 0, photo);

        try (PDDocument pdf = PDDocument.load(new File(prefs.getFileRecordList().get(0).getFilePath()))) {
            PDRectangle box = pdf.getPage(0).getMediaBox();
            assertEquals(200, box.getWidth(), 0.5);
            assertEquals(400, box.getHeight(), 0.5);
        }
    }

    @Test
    public void unreadableInputMarksItsRecordFailed() throws Exception {
        ConversionJob missing = new ConversionJob();
        missing.setFileName("gone.png");
        missing.setExtension("png");
        // Points at a file that is never written, so reading the input fails.
        missing.setFilePath(Uri.fromFile(new File(context.getCacheDir(), "gone.png")).toString());

        create(0, 0, missing);

        assertEquals(1, prefs.getFailedFiles().size());
        // The failed record has state 5, and delivery job 4 is not scheduled.
        assertEquals(5, prefs.getFailedFiles().get(0).getState());
        assertNull(scheduler().getPendingJob(4));
    }

    @Test
    public void deliveryHandsProcessedRecordsToTheDownloadWork() throws Exception {
        create(0, 0, queued("a.png", 40, 20));
        ConversionJob record = prefs.getFileRecordList().get(0);

        // Delivery runs with no extras.
        TestHost.runJob(PDFDeliveryJob.class, null);

        List<ConversionJob> finished = prefs.getFinishedFiles();
        assertEquals(1, finished.size());
        // The entry's job id is the record id and its source path is the record's PDF path, with
        // format "pdf". Exactly one work tagged download_worker is enqueued.
        assertEquals(record.getRecordId(), finished.get(0).getJobId());
        assertEquals(record.getFilePath(), finished.get(0).getSourcePath());
        assertEquals("pdf", finished.get(0).getFormat());
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("download_worker").get().size());
    }
}
