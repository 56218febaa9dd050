/*
 * Stand-in for the Aliyun SLS Android SDK (not served by any registry): only the members the app calls.
 * The SDK's local cache database; this stand-in keeps no database, so setup only records the context.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;

public class SLSDatabaseManager {
    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();
    private Context context;

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    public void setupDB(Context context) {
        this.context = context.getApplicationContext();
    }
}
