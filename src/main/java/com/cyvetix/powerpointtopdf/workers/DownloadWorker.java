/*
 * A WorkManager worker that runs DownloadFileService.startDownloads on its background thread,
 * using the application context.
 */
package com.cyvetix.powerpointtopdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.download.DownloadFileService;

/**
 * Runs the downloads of the finished PDFs in the background.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DownloadFileService(getApplicationContext()).startDownloads();
        // Success is reported whenever startDownloads returns, so a run that returns is not
        // retried.
        return Result.success();
    }
}
