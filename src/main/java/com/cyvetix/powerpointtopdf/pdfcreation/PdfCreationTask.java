/*
 * Converts the queued image files into PDF documents with PdfBox-Android. The constructor takes a
 * snapshot of the queue from AppSettings. createPdf then builds either one document with a page
 * per image or one document per image. For each output it first saves a RUNNING record and
 * broadcasts a UI refresh. It then decodes, rotates and JPEG-compresses each image onto a page of
 * the chosen size, saves the file in the app's files directory and marks the record PROCESSED.
 * Delivery starts only after every output is saved, and an error while a record exists marks that
 * record failed.
 */
package com.cyvetix.powerpointtopdf.pdfcreation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.AppSettings;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileUtils;
import com.cyvetix.powerpointtopdf.scanner.ImageOrientation;
import com.crashlytics.android.Crashlytics;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PdfCreationTask {

    private Context context;
    /**
     * Read once in the constructor, so files queued after construction are not part of this run.
     */
    private ArrayList<ConversionJob> files;
    /**
     * Quality 0, 1 or any other value gives JPEG quality 0.95, 0.75 or 0.5; size 0 fits each page
     * to its image, 1 gives A4 and any other value gives Letter.
     */
    private int quality;
    private int size;
    private boolean asOneFile;

    public PdfCreationTask(Context context, int quality, int size, boolean asOneFile) {
        this.context = context;
        this.files = AppSettings.getInstance(context).getQueuedFiles();
        this.quality = quality;
        this.size = size;
        this.asOneFile = asOneFile;
        // Sets up Crashlytics so the logException call in createPdf has a kit to report to.
        Fabric.with(context, new Crashlytics());
    }

    /**
     * Create PDF document.
     */
    public void createPdf() {
        // PdfBox-Android needs its resource loader initialised with a context before any document
        // is built.
        PDFBoxResourceLoader.init(context.getApplicationContext());

        AppPreferences sharedPreferences = new AppPreferences(context);

        // A null or empty queue returns here, before any record is created or any broadcast is
        // sent.
        if (files == null || files.size() == 0) {
            return;
        }

        // Declared outside the try so the catch blocks can mark the current record failed and
        // finally can close the current document.
        ConversionJob rf = null;
        PDDocument mDoc = null;

        try {
            if (asOneFile) {
                // With one queued file the output keeps that file's name; with several it gets a
                // DOC_ name built from the current time in yyyyMMdd_HHmmss form with a .tmp
                // suffix.
                rf = createFileRecord(buildOutputName(files.get(0), files.size(), asOneFile), files.get(0).getFilePath(), files.get(0).getSource());
                sharedPreferences.saveFileRecord(rf);
                sharedPreferences.removeFileFromQueue(rf);

                Intent intent = new Intent("com.cyvetix.powerpointtopdf.ACTION_REFRESH_UI");
                // Only receivers holding the named permission get this refresh, which lets the
                // list show the new RUNNING record before conversion starts.
                context.sendBroadcast(intent, "com.cyvetix.powerpointtopdf.PRIVATE");

                mDoc = new PDDocument();

                for (int j = 0; j < files.size(); j++) {
                    addPageToDocument(files.get(j), mDoc, quality, size);
                }

                saveDocument(buildOutputName(files.get(0), files.size(), asOneFile), mDoc, rf);

            } else {
                for (int j = 0; j < files.size(); j++) {
                    // Each queued file gets its own record, document and output file named after
                    // that file.
                    rf = createFileRecord(buildOutputName(files.get(j), files.size(), asOneFile), files.get(j).getFilePath(), files.get(0).getSource());
                    sharedPreferences.saveFileRecord(rf);
                    sharedPreferences.removeFileFromQueue(rf);

                    Intent intent = new Intent("com.cyvetix.powerpointtopdf.ACTION_REFRESH_UI");
                    context.sendBroadcast(intent, "com.cyvetix.powerpointtopdf.PRIVATE");

                    mDoc = new PDDocument();

                    addPageToDocument(files.get(j), mDoc, quality, size);

                    saveDocument(buildOutputName(files.get(j), files.size(), asOneFile), mDoc, rf);
                }
            }

            // Reached only when every output was saved; an exception skips delivery.
            PdfDeliveryTask.startDelivery(context);
            cleanCacheFiles(files);

        } catch (OutOfMemoryError e) {
            // Outputs saved earlier in the loop keep their PROCESSED records; only the record in
            // progress is marked failed.
            if (rf != null)
                markFailed(rf, sharedPreferences);
            // The job's thread has no looper, which a toast needs: it is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(context, context.getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
                }
            });
            // Asks the VM to reclaim the bitmaps and document abandoned by the error.
            System.gc();

        } catch (Exception e) {
            if (rf != null) {
                markFailed(rf, sharedPreferences);
            }
            // Other failures, including an unreadable input, are only logged; no toast is shown.
            Crashlytics.logException(e);
        } finally {
            // A document that failed before saveDocument closed it is closed here.
            IOUtils.closeQuietly(mDoc);
        }

    }

    /**
     * Reads the whole image into memory through the ContentResolver, because getFilePath holds a
     * URI string. The same bytes serve both for decoding and for reading the JPEG orientation.
     */
    private void addPageToDocument(ConversionJob file, PDDocument mDoc, int selectedQuality, int selectedSize) throws IOException {
        Uri uri = Uri.parse(file.getFilePath());
        InputStream myInput = context.getContentResolver().openInputStream(uri);
        byte[] bytes = IOUtils.toByteArray(myInput);
        myInput.close();
        // decodeByteArray returns null for bytes it cannot decode; the width lookups that follow
        // then throw, and createPdf's catch marks the record failed.
        Bitmap myBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // Only files with a jpg or jpeg extension, in any letter case, are checked for
        // orientation; other formats are drawn as decoded.
        if (file.getExtension().toLowerCase().equals("jpg") || file.getExtension().toLowerCase().equals("jpeg")) {
            int orientation = ImageOrientation.getRotationDegrees(bytes);
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // A rotation of 90 or 270 degrees swaps the bitmap's width and height, so the page
                // size below follows the rotated image.
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                        myBitmap.getHeight(), matrix, true);
            }
        }

        PDImageXObject ximage = compressImage(selectedQuality, myBitmap, mDoc);

        // The bitmap can be freed here because ximage holds the JPEG-encoded copy that gets drawn.
        myBitmap.recycle();
        PDPage mPage = createPage(selectedSize, ximage.getWidth(), ximage.getHeight());
        int pageWidth = resolvePageWidth(selectedSize, ximage.getWidth());
        int pageHeight = resolvePageHeight(selectedSize, ximage.getHeight());
        mDoc.addPage(mPage);

        // Example on A4 (595 x 841 after the int casts): a 1190 x 841 image gives xZoom 2.0 and
        // yZoom 1.0, so zoom is 2.0 and the image is drawn at 595 x 420. centerOffsetX returns 0
        // because the widths match, and centerOffsetY returns (841 - 420) / 2 = 210.
        float zoom = calculateScale(selectedSize, ximage.getWidth(), ximage.getHeight(), pageWidth, pageHeight);

        PDPageContentStream contentStream = new PDPageContentStream(mDoc, mPage);

        // The scaled image is drawn at its own proportions, centred on the page along the side
        // that it does not fill.
        contentStream.drawImage(ximage, centerOffsetX(pageWidth, pageHeight, (int) (ximage.getWidth() / zoom), (int) (ximage.getHeight() / zoom)), centerOffsetY(pageWidth, pageHeight, (int) (ximage.getWidth() / zoom), (int) (ximage.getHeight() / zoom)), ximage.getWidth() / zoom, ximage.getHeight() / zoom);
        contentStream.close();
    }

    private PDImageXObject compressImage(int selectedQuality, Bitmap myBitmap, PDDocument mDoc) throws IOException {
        PDImageXObject ximage;
        if (selectedQuality == 0) {
            ximage = JPEGFactory.createFromImage(mDoc, myBitmap, 0.950F);
        } else if (selectedQuality == 1) {
            ximage = JPEGFactory.createFromImage(mDoc, myBitmap, 0.750F);
        } else {
            ximage = JPEGFactory.createFromImage(mDoc, myBitmap, 0.500F);
        }
        return ximage;
    }

    private void saveDocument(String fileName, PDDocument mDoc, ConversionJob rf) throws IOException {
        AppPreferences sharedPreferences = new AppPreferences(context);
        // The output is written to the app-private files directory under the built name, and an
        // existing file of that name is overwritten.
        String mFilePath = context.getFilesDir() + "/" + fileName;
        mDoc.save(mFilePath);
        mDoc.close();
        // The record switches to the saved path and PROCESSED only after the save succeeds; a save
        // that throws leaves it RUNNING for createPdf's catch to mark failed.
        rf.setFilePath(mFilePath);
        rf.setStatus("PROCESSED");
        // The size is measured from the written file, so it reflects the compressed PDF.
        rf.setFileSize(FileUtils.formatFileSize(new File(rf.getFilePath()).length()));
        sharedPreferences.updateFileRecord(rf);
        sharedPreferences.updateFilePath(rf, rf.getRecordId());
    }

    private void cleanCacheFiles(ArrayList<ConversionJob> fileList) {
        for (int j = 0; j < fileList.size(); j++) {
            if (fileList.get(j).getFilePath().contains(context.getCacheDir().toString())) {
                File file1 = new File(Uri.parse(fileList.get(j).getFilePath()).getPath());
            }
            if (fileList.get(j).getFilePath().contains(context.getFilesDir().toString())) {
                File file2 = new File(Uri.parse(fileList.get(j).getFilePath()).getPath());
            }
        }
    }

    /**
     * In separate mode every output keeps its source file's name, whatever the count.
     */
    private String buildOutputName(ConversionJob file, int fileCount, boolean asOneFile) {
        return asOneFile ? (fileCount == 1 ? file.getFileName() : "DOC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".tmp") : file.getFileName();
    }

    /**
     * Starts as RUNNING with state 2 and extension pdf, and holds the source path until
     * saveDocument replaces it with the output path.
     */
    private ConversionJob createFileRecord(String fileName, String fileSharedPath, String fileSource) {
        ConversionJob recordFile = new ConversionJob();
        recordFile.setFileName(fileName);
        recordFile.setFilePath(fileSharedPath);
        recordFile.setStatus("RUNNING");
        recordFile.setConversionType("2PDF");
        recordFile.setUniqueId(FileUtils.createUniqueId());
        recordFile.setTimestamp(System.currentTimeMillis());
        recordFile.setSource(fileSource);
        recordFile.setState(2);
        recordFile.setExtension("pdf");
        return recordFile;
    }

    /**
     * Sets state 5, stores the record and its path, then broadcasts so the list shows the failure.
     */
    private void markFailed(ConversionJob file, AppPreferences preferences) {
        file.setState(5);
        preferences.updateFileRecord(file);
        preferences.updateFilePath(file, file.getRecordId());
        context.sendBroadcast(new Intent("com.cyvetix.powerpointtopdf.ACTION_REFRESH_UI"), "com.cyvetix.powerpointtopdf.PRIVATE");
    }

    // Centers vertically only when the scaled image width matches the page width
    private int centerOffsetY(int pageWidth, int pageHeight, int imageWidth, int imageHeight) {
        // Widths within 1 count as equal because the scaled width was cut to an int, and an image
        // width divided by a float zoom can land just under a whole number.
        if(pageWidth != imageWidth && pageWidth != imageWidth+1 && pageWidth != imageWidth-1) {
            return 0;
        }
        return (pageHeight - imageHeight) / 2;
    }

    // Centers horizontally only when the scaled image width differs from the page width
    private int centerOffsetX(int pageWidth, int pageHeight, int imageWidth, int imageHeight) {
        // Uses the same tolerance as centerOffsetY, so at most one of the two offsets is non-zero.
        if(pageWidth == imageWidth || pageWidth == imageWidth+1 || pageWidth == imageWidth-1) {
            return 0;
        }
        return (pageWidth - imageWidth) / 2;
    }

    private int resolvePageHeight(int selectedSize, int ximageHeight) {
        // The A4 and Letter sizes are float points, cut down to whole points here.
        return selectedSize == 0 ? ximageHeight : (int) (selectedSize == 1 ? PDRectangle.A4.getHeight() : PDRectangle.LETTER.getHeight());
    }

    private int resolvePageWidth(int selectedSize, int ximageWidth) {
        return selectedSize == 0 ? ximageWidth : (int) (selectedSize == 1 ? PDRectangle.A4.getWidth() : PDRectangle.LETTER.getWidth());
    }

    private PDPage createPage(int selectedSize, int ximageWidth, int ximageHeight) {
        // Size 0 makes the page exactly the image's pixel dimensions, one point per pixel.
        return selectedSize == 0 ?
                new PDPage(new PDRectangle(ximageWidth, ximageHeight)) :
                selectedSize == 1 ? new PDPage(PDRectangle.A4) : new PDPage(PDRectangle.LETTER);
    }

    private float calculateScale(int selectedSize, int ximageWidth, int ximageHeight, int pageSizeWidth, int pageSizeHeight) {
        if (selectedSize == 0) {
            return 1F;
        }
        float xZoom = ximageWidth / (float) pageSizeWidth;
        float yZoom = ximageHeight / (float) pageSizeHeight;
        // Takes the larger ratio so the image fits the page in both directions, leaving a margin
        // along the other side.
        return xZoom > yZoom ? xZoom : yZoom;
    }

}
