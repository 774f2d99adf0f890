/*
 * Background service that owns the single SIPProvider. Screens reach it through local broadcasts
 * with the dialer GUI action: start_registration re-registers, and startcall dials the given
 * number. The provider calls back onRegistrationChanged and the file-send hooks.
 * onRegistrationChanged refreshes the static statusText and ITelMobileDialerGUI.balanceText and
 * sends each to the dialpad as a separate broadcast; the file-send hooks show toasts.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;

/**
 * Owns the SIPProvider: takes the screens' requests on the dialer GUI broadcast and tells them the
 * registration status and balance on the dialpad broadcast.
 */
public class DialerService extends Service {
    /**
     * Static text for screens: the last registration status, empty until the first answer from the
     * switch.
     */
    public static String statusText = "";

    private SIPProvider provider;

    /**
     * An intent may carry both extras; registration is then sent before the call.
     */
    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("start_registration")) {
                provider.register();
            }
            if (intent.hasExtra("startcall")) {
                provider.startCall(intent.getStringExtra("startcall"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Creating the provider opens its UDP socket; on failure the service runs without
            // signalling and registers no receiver.
            provider = new SIPProvider(this);
        } catch (IOException e) {
            Log.e("DialerService", "no signalling socket", e);
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Registers at start only when a username has been saved; otherwise a screen must send
        // start_registration.
        if (getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "").length() > 0) {
            provider.register();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        if (provider != null) {
            provider.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; screens talk to the service only through broadcasts.
        return null;
    }

    /** Called by the provider after each answer to a registration. */
    public void onRegistrationChanged() {
        // Runs on the provider's receive thread and reads the static state that handle set just
        // before; balance_text is filled with the balance and the currency code.
        statusText = getString(SIPProvider.registered ? R.string.status_registered : R.string.status_unregistered);
        ITelMobileDialerGUI.balanceText = getString(R.string.balance_text, SIPProvider.balance, SIPProvider.currencyCode);
        sendToDialpad(new Intent().putExtra("com.elvalio.itelmobiledialer.message.update_display_status", statusText));
        sendToDialpad(new Intent().putExtra("com.elvalio.itelmobiledialer.message.update_balance", ITelMobileDialerGUI.balanceText));
        sendToDialpad(new Intent().putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered));
    }

    public void onFileSendFailed() {
        showToast(getString(R.string.file_send_failed));
    }

    public void onFileSendError(String reason) {
        showToast(getString(R.string.file_send_error, reason));
    }

    /**
     * A toast needs a looper thread, so the text is posted to the main one; this lets callers on
     * any thread use it.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendToDialpad(Intent intent) {
        // Every message to the dialpad uses this action and goes only through the local broadcast
        // manager, so it stays inside the app.
        intent.setAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
