/*
 * Stateless helpers. collect walks a folder tree into FileItem rows, groupByDirectory orders those
 * rows under folder headers, and copyFile streams bytes for the store and for the Downloads copy.
 * The rest format sizes and dates, make random ids, pick list icons and build analytics bundles.
 */
package com.cyvetix.powerpointtopdf.model;

import android.os.Bundle;

import com.cyvetix.powerpointtopdf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers for the file lists, ids, sizes and analytics parameters.
 */
public class FileUtils {

    /** The image types that the PDF step reads. */
    private static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png"};

    /**
     * A pair is added only when both its key and value are non-null, so all-null arguments give an
     * empty Bundle.
     */
    public static Bundle createEventParams(String key1, String value1, String key2, String value2) {
        Bundle params = new Bundle();
        if (key1 != null && value1 != null) {
            params.putString(key1, value1);
        }
        if (key2 != null && value2 != null) {
            params.putString(key2, value2);
        }
        return params;
    }

    /**
     * Below 1024 the count is shown in bytes, negatives included. Otherwise the value is divided
     * by 1024 until it is under 1024 or reaches TB. For example, 1536 becomes 1.5 KB, and 1048576
     * becomes 1024.0, then 1.0 MB.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Both id helpers return a new random UUID string in the same 36-character form.
     */
    public static String createUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String createInstanceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Uses the device's local time zone, to the minute.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    public static void copyFileItem(FileItem from, FileItem to) {
        to.setName(from.getName());
        to.setDirectoryPath(from.getDirectoryPath());
        to.setSize(from.getSize());
        to.setType(from.getType());
        to.setDirectory(from.isDirectory());
    }

    /**
     * to is cleared first, then filled with new copies of each item. Passing the same list as both
     * arguments therefore leaves it empty.
     */
    public static void copyFileList(ArrayList<FileItem> from, ArrayList<FileItem> to) {
        to.clear();
        for (FileItem item : from) {
            FileItem copy = new FileItem();
            copyFileItem(item, copy);
            to.add(copy);
        }
    }

    /**
     * Matching ignores case, so JPG counts as an image. A null extension becomes an empty string
     * and gets the generic icon.
     */
    public static int getIconResource(String extension) {
        String type = extension == null ? "" : extension.toLowerCase(Locale.US);
        if (Arrays.asList(IMAGE_TYPES).contains(type)) {
            return R.drawable.ic_file_image;
        }
        return type.equals("pdf") ? R.drawable.ic_file_pdf : R.drawable.ic_file_generic;
    }

    /** Adds the image files under directory, sub-folders included. */
    public static void collectFiles(File directory, ArrayList<FileItem> files) {
        collect(directory, files, false);
    }

    /** Adds every file under directory, sub-folders included. */
    public static void collectAllFiles(File directory, ArrayList<FileItem> files) {
        collect(directory, files, true);
    }

    /**
     * listFiles returns null for a path that is not a listable directory, and that branch is
     * skipped. Sorting by path gives a stable order, and subfolders are walked depth-first where
     * they sort.
     */
    private static void collect(File directory, ArrayList<FileItem> files, boolean allTypes) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files, allTypes);
                continue;
            }
            String name = child.getName();
            // A name with no dot gives lastIndexOf -1, so the whole lower-cased name becomes the
            // type. photo.JPG gives jpg, and README gives readme.
            String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            if (allTypes || Arrays.asList(IMAGE_TYPES).contains(type)) {
                FileItem item = new FileItem();
                item.setName(name);
                item.setDirectoryPath(directory.getAbsolutePath());
                item.setSize(formatFileSize(child.length()));
                item.setType(type);
                files.add(item);
            }
        }
    }

    /** Each folder's header item, followed by that folder's files, in the order of first sight. */
    public static ArrayList<FileItem> groupByDirectory(ArrayList<FileItem> files) {
        // The LinkedHashMap keeps folders in first-seen order. Files from one folder that are
        // spread through the input are gathered after that folder's single header.
        Map<String, ArrayList<FileItem>> folders = new LinkedHashMap<>();
        for (FileItem file : files) {
            ArrayList<FileItem> folder = folders.get(file.getDirectoryPath());
            if (folder == null) {
                folder = new ArrayList<>();
                FileItem header = new FileItem();
                header.setDirectory(true);
                header.setDirectoryPath(file.getDirectoryPath());
                header.setName(new File(file.getDirectoryPath()).getName());
                folder.add(header);
                folders.put(file.getDirectoryPath(), folder);
            }
            folder.add(file);
        }
        ArrayList<FileItem> grouped = new ArrayList<>();
        for (ArrayList<FileItem> folder : folders.values()) {
            grouped.addAll(folder);
        }
        return grouped;
    }

    /** Copies the bytes of from to to; a partly written target is removed on failure. */
    public static void copyFile(File from, File to) throws IOException {
        // Nested blocks close out before the catch deletes the target, and a failure while opening
        // to is caught too. If from cannot be opened, to is left untouched.
        try (InputStream in = new FileInputStream(from)) {
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                to.delete();
                throw e;
            }
        }
    }
}
