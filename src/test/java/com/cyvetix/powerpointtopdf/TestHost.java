package com.cyvetix.powerpointtopdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * What the device does for the app in tests: the start-up provider, the job scheduler's call of a
 * job, and waiting for the app's background threads.
 */
public class TestHost {

    /** Creates the manifest's start-up provider, which initializes WorkManager for this test. */
    public static void startWorkManager() {
        // A test's application is new, but the libraries' singletons outlive it: start them anew.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        // WorkManager keeps two static instances; both are cleared, or getInstance would still
        // return the previous test's instance.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // The authority is the one the manifest gives the start-up provider. Creating the provider
        // runs the manifest's initializers, so AppInitializer is cleared first.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cyvetix.powerpointtopdf.androidx-startup");
    }

    /** Starts the job as JobScheduler would, with the given extras, and waits until it finishes. */
    public static void runJob(Class<? extends JobService> jobClass, PersistableBundle extras) throws Exception {
        JobService job = Robolectric.buildService(jobClass).create().get();
        // Only the extras are filled in. A job that reads any other parameter gets null, zero or
        // false.
        JobParameters params = new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
        // True: the job goes on in its thread, which reports its end with jobFinished.
        assertTrue("onStartJob reported the job done", job.onStartJob(params));
        // jobFinished comes from the job's own thread, so the end is polled rather than awaited.
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10000 ms. A condition that already holds costs no wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the main looper's clock 100 ms, running tasks the background
            // threads posted, delayed ones included. The 10 ms sleep gives those threads real time
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Runs anything posted without delay by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
