/*
 * Turns incoming FCM messages into stored entries, an in-app dialog and a system notification.
 * onMessageReceived resolves a title, body, link and type, and hands them to showMessage.
 * showMessage then runs in a fixed order: it saves a NotificationEntry through DataHelper,
 * possibly opens the link, starts DialogActivity, and posts a notification. onNewToken keeps the
 * "gcm_registration_id" preference current, the same key that FCMRegistrationIntentService writes.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.LinkOpener;
import com.elvalio.itelmobiledialer.util.AppConfig;

import app.database.DataHelper;
import app.database.NotificationEntry;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The title goes into the entry's number field and the link into filePath. The entry is
     * inserted before any UI is shown, so it is saved even if a later step throws.
     */
    private void showMessage(String title, String message, String link, String type) {
        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] Going to create message entry!!");
        NotificationEntry notEntry = new NotificationEntry();
        notEntry.content = message;
        notEntry.number = title;
        notEntry.filePath = link;
        notEntry.date = System.currentTimeMillis();
        notEntry.notification = 0;
        // An empty link is not null. onMessageReceived passes "" when there is no "link" key, and
        // that still takes this branch, so the type comes from parseType. Only a null link forces
        // type 0.
        if (link != null) {
            notEntry.type = NotificationEntry.parseType(type);
            // For parsed types 3 and 4 the link is opened right away through LinkOpener, before
            // the dialog and the notification appear.
            if (notEntry.type == 4 || notEntry.type == 3) {
                LinkOpener.open(this, link);
            }
        } else {
            notEntry.type = 0;
        }

        DataHelper.getInstance(this).insertNotification(notEntry);

        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] message entry created");

        //ALERT DIALOUGE**************************************************************************
        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] Going to create alert dialog");
        Intent alertIntent = new Intent(this, DialogActivity.class);
        // NEW_TASK is needed to start an activity from a Service context. REORDER_TO_FRONT brings
        // an already running DialogActivity forward instead of stacking a new one.
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        alertIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
        alertIntent.putExtra("KEY_DIALOG_MESSAGE", message);
        alertIntent.putExtra("KEY_DIALOG_TITLE", title);
        // The link extra is added only when it is non-empty, so DialogActivity can treat a missing
        // extra as "no link".
        if(!TextUtils.isEmpty(link)) {
            alertIntent.putExtra("KEY_DIALOG_LINK", link);
        }
        startActivity(alertIntent);
        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] alert dialog created");

        //NOTIFICATION****************************************************************************
        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] Going to create notification");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling notify() again with an id already in use replaces that notification. Each
        // message therefore keeps its own entry only while nextNotificationId() hands out distinct
        // ids.
        int NOTIFICATION_ID = AppConfig.nextNotificationId();


        Intent mainIntent = new Intent(this, RootActivity.class);
        // Every message reuses request code 1202 and the same target. FLAG_UPDATE_CURRENT
        // therefore updates one shared PendingIntent rather than creating a new one each time.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 1202, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentIntent(mainPendingIntent);
        mBuilder.setSmallIcon(R.drawable.app_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setLights(Color.RED, 500, 500);

        if (!TextUtils.isEmpty(link)) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(link));
            // PendingIntent identity includes the intent's data URI. So messages with different
            // links get separate "open" actions even though they share request code 1245.
            PendingIntent urlPendingIntent = PendingIntent.getActivity(this, 1245, urlIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.ic_chevron_right_grey_600_24dp, "open", urlPendingIntent);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.setSummaryText("Update");
        bigStyle.bigText(message);
        mBuilder.setStyle(bigStyle);


        // With auto-cancel off, tapping the notification opens RootActivity but leaves the
        // notification in place until the user dismisses it.
        mBuilder.setAutoCancel(false);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = mBuilder.build();

        //setting default sound and vibration, showing lights
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notificationManager.notify(NOTIFICATION_ID, notification);

        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] notification created");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] onMessageReceived "
                + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null));

        try {
            // The link, title, body and type fall back to "" rather than null. Example: a
            // notification payload with an empty title plus data {"title":"Hi"} gives title "Hi".
            // A non-empty notification title always wins over the data key.
            String link = (remoteMessage.getData().containsKey("link")) ? remoteMessage.getData().get("link") : "";

            String title = remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getTitle()) ?
                    remoteMessage.getNotification().getTitle() :
                    (remoteMessage.getData().containsKey("title")) ? remoteMessage.getData().get("title") : "";

            String message = remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getBody()) ?
                    remoteMessage.getNotification().getBody() :
                    (remoteMessage.getData().containsKey("body")) ? remoteMessage.getData().get("body") : "";

            String type = remoteMessage.getData().containsKey("type") ? remoteMessage.getData().get("type") : "";

            Log.i("jordan-test-fcm", "[ReveFirebaseMessagingService] From: " + remoteMessage.getFrom() + " message: " + message +
                    " title: " + title + " link: " + link + " type: " + type);

            showMessage(title, message, link, type);
        }
        catch (Exception e) {
            Log.e("jordan-test-fcm", "[ReveFirebaseMessagingService] Exception parsing notification", e);
            e.printStackTrace();
        }
    }



    @Override
    public void onNewToken(String token) {
        Log.e("jordan-test-fcm", "FCM token: "+token);

        // The stored token is rewritten only when it changes. A missing preference reads as "" and
        // so differs from any real token.
        if (token != null) {
            String storedToken = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getString("gcm_registration_id", "");
            if (!storedToken.equals(token)) {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                        .putString("gcm_registration_id", token).apply();
            }
        }
    }
}
