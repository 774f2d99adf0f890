package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.BillingServer;
import standin.PushServer;
import standin.StoreStandIn;
import standin.SwitchServer;

/** Test helper: the stand-ins on loopback, the app's settings pointed at them, waiting. */
public class StandIns {
    /**
     * Returns a fresh temporary copy of accounts.csv, so a test that changes balances leaves the
     * file under stubs/standin as it was.
     */
    public static File copyAccounts() throws Exception {
        return copy("accounts.csv");
    }

    public static SwitchServer startSwitch(Context context, File accounts, long callMillis) throws Exception {
        SwitchServer server = new SwitchServer(accounts, callMillis);
        // commit rather than apply, so the settings are written before this returns and before the
        // app reads them.
        context.getSharedPreferences("MobileDialer", 0).edit()
                .putString("switch_host", "127.0.0.1").putInt("switch_port", server.getPort()).commit();
        return server;
    }

    public static File copy(String name) throws Exception {
        // The name is the temp-file prefix, which File.createTempFile requires to be at least
        // three characters long.
        File copy = File.createTempFile(name, ".csv");
        // The source path is relative, so it resolves against the process's working directory.
        Files.copy(new File("stubs/standin/" + name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    public static BillingServer startBilling(Context context, File accounts, File records) throws Exception {
        // Each billing server started through this overload gets its own fresh copy of
        // amounts.csv.
        return startBilling(context, accounts, records, copy("amounts.csv"));
    }

    public static BillingServer startBilling(Context context, File accounts, File records, File amounts) throws Exception {
        BillingServer server = new BillingServer(accounts, records, amounts);
        context.getSharedPreferences("MobileDialer", 0).edit().putString("billing_url", server.getUrl()).commit();
        return server;
    }

    public static PushServer startPush(Context context) throws Exception {
        PushServer server = new PushServer();
        context.getSharedPreferences("MobileDialer", 0).edit()
                .putString("push_host", "127.0.0.1").putInt("push_port", server.getPort()).commit();
        return server;
    }

    /** Puts the store stand-in where the app looks for the store's billing service. */
    public static StoreStandIn installStore(Application app) {
        StoreStandIn store = new StoreStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), store);
        return store;
    }

    /**
     * Puts credentials straight into the preferences, with no login screen involved.
     */
    public static void login(Context context, String user, String password) {
        context.getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", user).putString("password", password).commit();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted from background threads, so their
            // results can be seen by the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Checks once more after the deadline, so a condition that became true during the last
        // sleep still passes; otherwise the test fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
