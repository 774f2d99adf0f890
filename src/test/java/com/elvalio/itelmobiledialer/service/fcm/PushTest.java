/*
 * Tests of push handling. Each test starts a push server through StandIns and watches the
 * MobileDialer preferences, where the registration token is saved. The first test creates the
 * messaging service and waits for the token. It then sends a notification-plus-data push and a
 * data-only push, checking the stored notification rows, the system notifications and the started
 * dialog activity. Finally it runs the registration service twice more and checks that a third
 * push still arrives. The second test counts how often the token is written across two
 * registration runs.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.database.DataHelper;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private PushServer push;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        push = com.elvalio.itelmobiledialer.StandIns.startPush(app);
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = app.getSharedPreferences("MobileDialer", 0);
    }

    @After
    public void stop() {
        push.close();
        DataHelper.getInstance(app).closeDatabase();
    }

    @Test
    public void pushMessagesAreStoredShownAndNotified() throws Exception {
        ServiceController<ReveFirebaseMessagingService> service =
                Robolectric.buildService(ReveFirebaseMessagingService.class).create();
        // The token arrives asynchronously after the service is created, so the test waits until
        // it is non-empty before pushing to it.
        await(() -> !prefs.getString("gcm_registration_id", "").isEmpty());
        String token = prefs.getString("gcm_registration_id", "");

        push.send(token, new JSONObject().put("from", "operator")
                .put("notification", new JSONObject().put("title", "Offer").put("body", "Half price today"))
                .put("data", new JSONObject().put("link", "http://127.0.0.1/offer").put("type", "link")));
        // The notification title is stored in the number column, the body in messagecontent and
        // the link in filepath; the link type is stored as message type 1.
        await(() -> DataHelper.getInstance(app).getNotifications().getCount() == 1);
        Cursor row = DataHelper.getInstance(app).getNotifications();
        row.moveToFirst();
        assertEquals("Offer", row.getString(row.getColumnIndex("number")));
        assertEquals("Half price today", row.getString(row.getColumnIndex("messagecontent")));
        assertEquals("http://127.0.0.1/offer", row.getString(row.getColumnIndex("filepath")));
        assertEquals(1, row.getInt(row.getColumnIndex("messagetype")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The system notification carries an action titled open.
        assertEquals("open", shown.actions[0].title.toString());
        // A DialogActivity is also started, showing the body.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Half price today", dialog.getStringExtra("KEY_DIALOG_MESSAGE"));

        // A push with only a data section takes its title and body from the data, so it is found
        // under the data title.
        push.send(token, new JSONObject().put("data", new JSONObject().put("title", "Data title").put("body", "Data body")));
        await(() -> DataHelper.getInstance(app).getNotificationsByNumber("Data title").getCount() == 1);
        await(() -> shadowOf(manager).getAllNotifications().size() == 2);

        // The main screen started twice asks for the token twice; pushes still reach the service.
        for (int run = 0; run < 2; run++) {
            // handleIntent runs the registration synchronously on the test thread.
            Robolectric.buildIntentService(FCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        }
        push.send(token, new JSONObject().put("data", new JSONObject().put("title", "Again").put("body", "Still here")));
        await(() -> DataHelper.getInstance(app).getNotificationsByNumber("Again").getCount() == 1);
        await(() -> shadowOf(manager).getAllNotifications().size() == 3);
        // The third push again starts a dialog, this time with its own body.
        assertEquals("Still here", shadowOf(app).getNextStartedActivity().getStringExtra("KEY_DIALOG_MESSAGE"));
        service.destroy();
    }

    @Test
    public void tokenIsStoredOnce() throws Exception {
        // A one-element array lets the listener lambda change the count.
        int[] writes = {0};
        SharedPreferences.OnSharedPreferenceChangeListener counter = (p, key) -> {
            if ("gcm_registration_id".equals(key)) {
                writes[0]++;
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(counter);
        // Two registration runs, yet only one write of the token key is expected.
        Robolectric.buildIntentService(FCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        Robolectric.buildIntentService(FCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        await(() -> writes[0] > 0);
        assertEquals(1, writes[0]);
        assertEquals(36, prefs.getString("gcm_registration_id", "").length());
    }
}
