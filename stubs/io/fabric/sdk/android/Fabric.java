package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader, which no registry here serves: it starts nothing and notes
 * the call in Logcat.
 */
public class Fabric {

    /**
     * Kits are never started.
     */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "with " + kits.length + " kit(s)");
    }
}
