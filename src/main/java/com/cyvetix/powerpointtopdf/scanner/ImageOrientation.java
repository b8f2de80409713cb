package com.cyvetix.powerpointtopdf.scanner;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads how far a photo must be turned to stand upright.
 */
public class ImageOrientation {

    /** The EXIF rotation of the JPEG bytes in degrees, 0 where they carry none. */
    public static int getRotationDegrees(byte[] bytes) {
        try {
            return new ExifInterface(new ByteArrayInputStream(bytes)).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
