package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.BillingServer;
import standin.PushServer;
import standin.SwitchServer;

/**
 * The start command (README): starts the stand-ins on loopback (switch, billing, push, store), runs
 * the app as a device would and
 * prints the first screen's texts; the screenshot goes to target/start-screen.png. With
 * -Dstart.user and -Dstart.password it starts logged in, on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File accounts = StandIns.copyAccounts();
        // 60000 is the switch's callMillis; the billing server shares the same accounts copy as
        // the switch.
        SwitchServer server = StandIns.startSwitch(app, accounts, 60000);
        BillingServer billing = StandIns.startBilling(app, accounts, StandIns.copy("recharges.csv"));
        PushServer push = StandIns.startPush(app);
        StandIns.installStore(app);
        // An empty user, the default, skips login, so the app starts on its first-launch path.
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            StandIns.login(app, user, System.getProperty("start.password", ""));
            // Clearing first_launch keeps the root activity from sending the user to the login
            // screen.
            app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        }
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // The services the app starts, and the ones those start, run as on a device.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Started services are looked up by class name. IntentServices run their intent
            // through handleIntent; any other service gets onStartCommand with flags 0 and start
            // id 1.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
        }

        Activity screen = root;
        // If the root activity started another activity, such as the login screen, that activity
        // is built and becomes the screen that is printed.
        Intent next = shadowOf(root).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } else if (!user.isEmpty()) {
            // When logged in and still on the root screen, waits up to ten seconds for the status
            // text to be filled in.
            StandIns.await(() -> ((TextView) root.findViewById(R.id.statusText)).getText().length() > 0);
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        printTexts(decor);
        // Both sizes are clamped to at least 1, because Bitmap.createBitmap rejects a zero width
        // or height, for example before the decor view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.close();
        billing.close();
        push.close();
    }

    /**
     * Walks the view tree depth first; an invisible or gone view is skipped together with its
     * whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still print their label.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
