/*
 * A command-line entry that runs the Launch test through JUnitCore, prints failure traces to
 * stderr and exits with 0 or 1. Launch finds the package's launcher activity from the manifest,
 * drives it through Robolectric's setup and prints the window's visible view tree, with texts and
 * list counts.
 */
package com.cyvetix.powerpointtopdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start command: runs the manifest's launcher activity in Robolectric, the app's host
 * here, and prints what its screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if every test passed, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // The host's part: the start-up provider that a device creates from the manifest.
            Robolectric.setupContentProvider(InitializationProvider.class, "com.cyvetix.powerpointtopdf.androidx-startup");
            Context context = RuntimeEnvironment.getApplication();
            // The launcher intent comes from the manifest, so the activity that starts follows the
            // manifest, not code here.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> activityClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, so onResume's reload has
            // filled the list before it is printed.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            System.out.println("[" + activity.getTitle() + "] " + activityClass.getSimpleName());
            print(activity.findViewById(android.R.id.content), "  ");
        }

        private static void print(View view, String indent) {
            // A view that is not visible is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String line = indent + view.getClass().getSimpleName();
            if (view instanceof TextView) {
                line += " \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof RecyclerView) {
                // Shows the adapter's item count, which for the main list is the number of stored
                // records.
                line += " (" + ((RecyclerView) view).getAdapter().getItemCount() + " conversions)";
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
