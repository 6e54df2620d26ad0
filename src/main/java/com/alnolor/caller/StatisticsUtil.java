/*
 * Static activity resume and pause hooks; both method bodies are empty.
 */
package com.alnolor.caller;

import android.app.Activity;

public class StatisticsUtil {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

}
