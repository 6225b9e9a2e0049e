// Stand-in for SafeDK's Logger (an ad-mediation add-on, not served): writes to the Android log.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
