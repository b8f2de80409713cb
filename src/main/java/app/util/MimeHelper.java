package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies a finished file to the public Downloads folder, under its name and the entry's format.
 */
public class MimeHelper {
    private Context context;

    public MimeHelper(Context context) {
        this.context = context;
    }

    /** True once the entry's source is in Downloads and its output path set; false on an I/O error. */
    public boolean convert(ConversionJob job) {
        String name = job.getName();
        // The base name ends at the last dot, so "deck.v2.pptx" gives "deck.v2". A name without a
        // dot is kept whole.
        String baseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The entry's format becomes the extension, so "deck.pptx" with format "pdf" is written as
        // "deck.pdf". A file of that name already in Downloads is overwritten.
        File output = new File(downloads, baseName + "." + job.getFormat());
        try {
            // The result of mkdirs is not checked. A folder that cannot be made shows up as an
            // IOException from the copy.
            downloads.mkdirs();
            FileUtils.copyFile(new File(job.getSourcePath()), output);
        } catch (IOException e) {
            return false;
        }
        // This is null for an extension the map does not know.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(job.getFormat());
        MediaScannerConnection.scanFile(context, new String[]{output.getAbsolutePath()}, new String[]{mimeType}, null);
        // The output path is set only after the copy succeeds.
        job.setOutputPath(output.getAbsolutePath());
        return true;
    }
}
