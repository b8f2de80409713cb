/*
 * Delivers converted files for the jobs that getFinishedFiles returns. For each job it broadcasts
 * a progress reset. It then checks the write-storage permission and whether the job is also in the
 * running list. If both pass, it runs the MIME helper's convert step, records the outcome, posts a
 * success or failure notification through an ordered broadcast and logs analytics events. Both job
 * lists are read once in the constructor and shared across methods through the loop index i.
 * updateStatus must run before any notification is built, because it sets the request code that
 * the broadcast carries.
 */
package app.download;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.activities.MainActivity;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.AppSettings;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileUtils;
import app.util.MimeHelper;
import com.cyvetix.powerpointtopdf.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadFileService {
    private Context context;
    /**
     * Index in storedItems of the job last matched by updateStatus, used as the notification
     * request code; it stays 0, or keeps the previous job's index, when no match is found.
     */
    private int requestCode;
    /**
     * Jobs from getFinishedFiles, read once at construction; the loop index i in startDownloads
     * points into this list and is passed on to the notification and status methods.
     */
    private ArrayList<ConversionJob> items;
    /**
     * Snapshot of getRunningFiles taken at construction and changed in place by updateStatus;
     * startDownloads reads a fresh copy for its membership test instead.
     */
    private ArrayList<ConversionJob> storedItems;
    private AppPreferences database;
    private MimeHelper converter;
    private FirebaseAnalytics analytics;

    public DownloadFileService(Context context) {
        this.context = context;
        database = new AppPreferences(this.context);
        items = database.getFinishedFiles();
        storedItems = database.getRunningFiles();
        converter = new MimeHelper(context);
        Fabric.with(context);
        analytics = FirebaseAnalytics.getInstance(this.context);
    }

    private void showSuccessNotification(int i) {

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        // Extras don't count when PendingIntents are matched, so this and the failure notification
        // share request code 0 and one PendingIntent; FLAG_UPDATE_CURRENT gives it the extras of
        // whichever notification was built last.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.ic_complete_notification)
                        .setColor(context.getResources().getColor(R.color.light_green))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setTicker(context.getString(R.string.conversion_complete))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.conversion_complete))
                        .setContentText(items.get(i).getName() + " " + context.getString(R.string.is_ready))
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
        Crashlytics.log("DownloadFileService send notification for successful download, filename" + items.get(i).getName());

        // requestCode was set by the updateStatus call that runs just before this method.
        sendNotification(requestCode, mBuilder.build());
    }

    public void startDownloads() {

        // With an empty list nothing is broadcast and setFileInProcess(false) is never reached.
        if (items.size() == 0) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {

            // Progress is reset per job, both in settings and by a broadcast limited to holders of
            // the private permission; the value is sent as the string "0".
            AppSettings.getInstance(context).setProgress(0);
            Intent progressIntent = new Intent("com.cyvetix.powerpointtopdf.ACTION_DOWNLOAD_PROGRESS");
            progressIntent.putExtra("progress_status_download", "0");
            progressIntent.putExtra("progress_job_id", items.get(i).getJobId());
            context.sendBroadcast(progressIntent, "com.cyvetix.powerpointtopdf.PRIVATE");

            // Runtime checks apply only from API 23, where the permission can be denied after
            // install; a denied job gets no status update or notification, but the in-process flag
            // below is still cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                // Posting to a Handler on the main looper shows the Toast on the main thread,
                // whatever thread startDownloads runs on.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                    }
                });
            } else {

                // A fresh read rather than storedItems; the scan has no break, so duplicate job
                // ids just set the flag again.
                ArrayList<ConversionJob> backgroundStored = database.getRunningFiles();
                boolean isBackgroundFile = false;
                for (int j = 0; j < backgroundStored.size(); j++) {
                    if (items.get(i).getJobId().equals(backgroundStored.get(j).getJobId())) {
                        isBackgroundFile = true;
                    }
                }

                // Jobs missing from the running list are only written back through updateFile,
                // with no conversion, notification or analytics.
                if (!isBackgroundFile) {
                    database.updateFile(items.get(i));
                } else {

                    Crashlytics.log("DownloadFileService starting download, filename:" + items.get(i).getName());

                    // The boolean result drives everything below: the stored state, which
                    // notification is shown and the event attributes.
                    boolean conversionStatus = converter.convert(items.get(i));

                    Crashlytics.log("DownloadFileService download of: " + items.get(i).getName() + " | status: " + conversionStatus);

                    //update values in stored item and activity item
                    updateStatus(conversionStatus, i);

                    if (conversionStatus) {

                        showSuccessNotification(i);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Success"));
                        analytics.logEvent("A_Conversions", FileUtils.createEventParams("Output", "Success", null, null));

                        // Subscribed users get the paid event in addition to the general one, so
                        // their conversions are counted in both.
                        if (database.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Success"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createEventParams("Output", "Success", null, null));
                        }
                    } else {

                        showFailureNotification(i);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Download"));
                        analytics.logEvent("A_Conversions", FileUtils.createEventParams("Output", "Fail", "Failure_reason", "Download"));

                        if (database.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Download"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createEventParams("Output", "Fail", "Failure_reason", "Download"));
                        }
                    }
                }
            }

            // Cleared after every job, whichever branch ran, including the permission-denied one.
            database.setFileInProcess(false);

        }
    }

    private void sendNotification(int requestCode, Notification notification) {
        Intent broadcastIntent = new Intent("com.cyvetix.powerpointtopdf.ACTION_SHOW_NOTIFICATION");
        broadcastIntent.putExtra("REQUEST_CODE", requestCode);
        broadcastIntent.putExtra("NOTIFICATION", notification);
        // The ordered broadcast starts with result code RESULT_OK so receivers can read or change
        // it in turn; no final result receiver is passed, so this class never sees the outcome.
        context.sendOrderedBroadcast(broadcastIntent, "com.cyvetix.powerpointtopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    private void sendFailedNotification(int requestCode, Notification notification) {
        Intent broadcastIntent = new Intent("com.cyvetix.powerpointtopdf.ACTION_SHOW_NOTIFICATION");
        broadcastIntent.putExtra("REQUEST_CODE", requestCode);
        broadcastIntent.putExtra("NOTIFICATION", notification);
        // This extra is the only difference from sendNotification.
        broadcastIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(broadcastIntent, "com.cyvetix.powerpointtopdf.PRIVATE",null,null,Activity.RESULT_OK,null,null);
    }

    public void scheduleWork() {
        // The 500 ms initial delay postpones the worker's start; the tag lets the request be
        // looked up or cancelled by name.
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).
                setInitialDelay(500, TimeUnit.MILLISECONDS).addTag("download_worker").build();
        WorkManager.getInstance().enqueue(myWorkRequest);
    }

    private void showFailureNotification(int i) {
        // The intent carries no SUCCESSFUL_NOTIFICATION extra, and FLAG_UPDATE_CURRENT applies
        // these empty extras to the shared PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.ic_stat_document_ic_processing)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setTicker(context.getString(R.string.download_failed_c))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.download_failed_c))
                        .setContentText(this.items.get(i).getName() + " " + context.getString(R.string.failed_to_download))
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
        Crashlytics.log("DownloadFileService send notification for failed download, filename" + this.items.get(i).getName());

        sendFailedNotification(this.requestCode, mBuilder.build());
    }

    private void updateStatus(boolean downloadResult, int i) {

        // Jobs are matched by job id, and the break means only the first match is updated.
        for (int j = 0; j < this.storedItems.size(); j++) {
            if (this.storedItems.get(j).getJobId().equals(this.items.get(i).getJobId())) {

                // A successful download sets state 4 and copies the paths and format only for
                // non-premium users. A premium user gets state 9 even on success.
                if (downloadResult && !AppSettings.getInstance(context).isPremium()) {
                    // State 4 marks success for a non-premium user; the paths and format are
                    // copied from the finished item into the stored record.
                    this.storedItems.get(j).setState(4);
                    this.storedItems.get(j).setSourcePath(this.items.get(i).getSourcePath());
                    this.storedItems.get(j).setOutputPath(this.items.get(i).getOutputPath());
                    this.storedItems.get(j).setFormat(this.items.get(i).getFormat());
                } else {
                    this.storedItems.get(j).setState(9);
                }

                // The request code is the list position: a job matched at index 2 is broadcast
                // with REQUEST_CODE 2.
                this.requestCode = j;
                this.database.updateFileRecord(this.storedItems.get(j));
                break;
            }
        }

        // The finished item is written back every time, even when no stored record matched.
        this.database.updateFile(this.items.get(i));
    }
}
