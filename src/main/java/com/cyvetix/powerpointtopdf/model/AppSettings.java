package com.cyvetix.powerpointtopdf.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * In-memory state shared by the screens and jobs of one process: the chooser's picks and file
 * list, and the download progress.
 */
public class AppSettings {
    /**
     * There is one instance for each application context. A call with another application context
     * replaces it, which drops the picks, the file list and the progress.
     */
    private static AppSettings instance;

    private final Context context;
    private final ArrayList<ConversionJob> conversionJobs = new ArrayList<>();
    private ArrayList<FileItem> fileItems = new ArrayList<>();
    private int progress;

    private AppSettings(Context context) {
        // Only the application context is kept, so no screen is held by the singleton.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /** The same list on every call; the chooser refills it in place with its picks. */
    public ArrayList<ConversionJob> getConversionJobs() {
        return conversionJobs;
    }

    public void saveFileList(ArrayList<FileItem> files) {
        // The caller's list itself is kept, not a copy, so later changes the caller makes to it
        // show here.
        fileItems = files;
    }

    public ArrayList<FileItem> getFileItems() {
        return fileItems;
    }

    public ArrayList<ConversionJob> getQueuedFiles() {
        // The queue is read through a new AppPreferences on each call.
        return new AppPreferences(context).getPendingFiles();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** A subscription or the purchase of all conversions, as stored; unpaid by default. */
    public boolean isPremium() {
        AppPreferences preferences = new AppPreferences(context);
        return preferences.isUserSubscribed() || preferences.isAllConversionsPurchase();
    }
}
