/*
 * Runs PDF creation under JobScheduler. schedule stores quality, size and the one-file flag as
 * ints in the job's extras and asks for a run 500 to 1000 ms later with no network needed.
 * onStartJob reads the extras back on a new thread, runs PdfCreationTask.createPdf and then ends
 * the job.
 */
package com.cyvetix.powerpointtopdf.pdfcreation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class PDFCreationJob extends JobService {

    PdfCreationTask creationTask;
    private int quality;
    private int size;
    private boolean asOneFile;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                readJobParameters(params);

                creationTask = new PdfCreationTask(PDFCreationJob.this, quality, size, asOneFile);
                creationTask.createPdf();

                jobFinished(params, false);
            }
        });
        t.start();

        // True: the job goes on in the thread, which ends it with jobFinished.
        return true;
    }

    /**
     * Any non-zero pdfcreation_asonefile counts as true, so 1 and 2 both give one combined
     * document; a missing key reads as 0 and gives separate documents.
     */
    public void readJobParameters(JobParameters params) {
        quality = params.getExtras().getInt("pdfcreation_quality");
        size = params.getExtras().getInt("pdfcreation_size");
        if (params.getExtras().getInt("pdfcreation_asonefile") == 0) {
            asOneFile = false;
        } else {
            asOneFile = true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job the system stops is not retried, and the worker thread is
        // not told to stop.
        return false;
    }

    public static PersistableBundle createJobExtras(int quality, int size, int asOneFile) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("pdfcreation_quality", quality);
        extras.putInt("pdfcreation_size", size);
        extras.putInt("pdfcreation_asonefile", asOneFile);
        return extras;
    }

    public static void schedule(Context context, int quality, int size, int asOneFile) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Uses the fixed job id 3, so scheduling again while a run is pending replaces it with the
        // new extras.
        JobInfo info = new JobInfo.Builder(3, new ComponentName(context, PDFCreationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setExtras(createJobExtras(quality, size, asOneFile))
                .build();

        if(js != null)
            js.schedule(info);
    }
}
