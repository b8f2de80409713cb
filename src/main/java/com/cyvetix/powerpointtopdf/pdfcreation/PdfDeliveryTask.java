package com.cyvetix.powerpointtopdf.pdfcreation;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.ConversionJob;

import app.download.DownloadFileService;

/**
 * Hands the PDFs that PdfCreationTask made on to the download step.
 */
public class PdfDeliveryTask {

    private Context context;

    public PdfDeliveryTask(Context context) {
        this.context = context;
    }

    /**
     * The job runs between 0.5 and 1 second after it is scheduled and needs no network.
     */
    public static void startDelivery(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 4 is fixed, so a pending delivery job is replaced rather than doubled.
        JobInfo info = new JobInfo.Builder(4, new ComponentName(context, PDFDeliveryJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .build();

        if (js != null)
            js.schedule(info);
    }

    /**
     * Makes a finished entry of every processed record that is still running, then schedules the
     * download work.
     */
    public void deliver() {
        AppPreferences preferences = new AppPreferences(context);
        // The records are not changed here, so a processed record yields an entry again on each
        // run.
        for (ConversionJob record : preferences.getProcessedFiles()) {
            ConversionJob entry = new ConversionJob();
            entry.setUniqueId(record.getRecordId());
            entry.setFileName(record.getFileName());
            // The PDF that was created becomes the entry's source, and its extension becomes the
            // format.
            entry.setSourcePath(record.getFilePath());
            entry.setFormat(record.getExtension());
            entry.setStatus("PROCESSED");
            preferences.addFile(entry);
        }
        // The download work is scheduled even when no record was processed.
        new DownloadFileService(context).scheduleWork();
    }
}
