/*
 * Sets up the application process. attachBaseContext installs multidex support and starts ACRA
 * crash reporting, which asks the user through a dialog built from the listed string and icon
 * resources. onCreate initialises ResourceUtils with this application and turns on debug app-event
 * logging in the Facebook SDK. onTerminate releases ResourceUtils before the superclass teardown.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.LoggingBehavior;
import com.elvalio.itelmobiledialer.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resNotifIcon = android.R.drawable.stat_notify_error,
        mailTo = "")
public class MyApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        // Initialising ACRA here rather than in onCreate lets it catch crashes that happen during
        // the rest of startup, including in ResourceUtils.init.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceUtils.init(this);

        com.facebook.FacebookSdk.setIsDebugEnabled(true);
        com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    @Override
    public void onTerminate() {
        ResourceUtils.release();

        super.onTerminate();
    }

}
