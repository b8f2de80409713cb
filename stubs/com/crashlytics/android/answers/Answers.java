package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics kit, which no registry here serves: custom events go to
 * Logcat.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Sent nowhere, unlike Answers.
     */
    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
