package com.ixdavan.boilerplate.base;

import android.app.Application;
import android.content.Context;

public class FbbApplication extends Application {
    private static Context sharedApplicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedApplicationContext = getApplicationContext();
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    /* This build is neither the RRM nor the old MTM one: its requests carry _isMtie */
    public static boolean isRrmVersion() {
        return false;
    }

    public static boolean isMtmOld() {
        return false;
    }
}
