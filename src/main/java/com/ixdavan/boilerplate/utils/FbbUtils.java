/*
 * Writes a debug log line; a null message is logged as "null".
 */
package com.ixdavan.boilerplate.utils;

import android.util.Log;

public class FbbUtils {
    public static void log(String tag, String data) {
        Log.d(tag, String.valueOf(data));
    }
}
