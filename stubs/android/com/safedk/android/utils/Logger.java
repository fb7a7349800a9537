// Stand-in for SafeDK's logger (an ad-SDK wrapper that can't be had): d() writes to the debug log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
