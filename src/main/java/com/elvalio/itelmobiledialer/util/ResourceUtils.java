package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Gives code without a Context, such as DataHelper's static URIs, the application's resources.
 */
public class ResourceUtils {
    private static Context context;

    public static void init(Context appContext) {
        // The application context is kept so no activity stays referenced.
        context = appContext.getApplicationContext();
    }

    public static void release() {
        context = null;
    }

    /**
     * Throws NullPointerException before init or after release.
     */
    public static String getString(int resId) {
        return context.getString(resId);
    }
}
