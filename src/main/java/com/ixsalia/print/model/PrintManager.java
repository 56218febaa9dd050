package com.ixsalia.print.model;

import android.content.Context;

/**
 * The print library's entry point; init keeps the application context for the library.
 */
public enum PrintManager {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        // Only the application context is held, so an activity passed here is not kept alive.
        this.context = context.getApplicationContext();
    }
}
