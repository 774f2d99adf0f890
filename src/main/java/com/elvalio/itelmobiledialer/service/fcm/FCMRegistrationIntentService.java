/*
 * Fetches the current Firebase instance-ID token on this service's worker thread and saves it in
 * the "MobileDialer" preferences under "gcm_registration_id". It writes only when the token
 * differs from the stored one. ReveFirebaseMessagingService.onNewToken writes the same key with
 * the same check.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

public class FCMRegistrationIntentService extends IntentService {

	public FCMRegistrationIntentService() {
		super("FCM_PUSH");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The default FirebaseApp is initialized here so that FirebaseInstanceId.getInstance()
			// can be called even when the app has not set it up yet.
			FirebaseApp.initializeApp(this);
			String token = FirebaseInstanceId.getInstance().getToken();

			Log.e("FCM_PUSH", "FirebaseInstanceIDService got refreshed token: " + token);

			Log.i("FCM_PUSH", "FCM Registration Token: " + token);
			// save to preference
			if (token != null) {
				String storedToken = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
								   .getString("gcm_registration_id", "");
				if(!storedToken.equals(token)) {
					getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
						.putString("gcm_registration_id", token).apply();
				}
			}
		} catch (Exception ex) {
			Log.e("FCM_PUSH", "Failed to complete token refresh", ex);
		}
	}
}
