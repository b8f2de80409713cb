package com.cyvetix.powerpointtopdf.pdfcreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs PdfDeliveryTask.deliver on a worker thread; like PDFCreationJob, onStartJob returns true
 * and that thread ends the job with jobFinished.
 */
public class PDFDeliveryJob extends JobService {

    PdfDeliveryTask deliveryTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                deliveryTask = new PdfDeliveryTask(PDFDeliveryJob.this);
                deliveryTask.deliver();

                jobFinished(params, false);
            }
        });
        t.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
