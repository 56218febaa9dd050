// Stand-in for the device maker's error logger (com.support.errors, not served): logs through android.util.Log.
package com.support.errors.runtime.compat.util.log;

import android.util.Log;

public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Throwable error) {
        Log.e("ErrorLogger", String.valueOf(error.getMessage()), error);
    }
}
