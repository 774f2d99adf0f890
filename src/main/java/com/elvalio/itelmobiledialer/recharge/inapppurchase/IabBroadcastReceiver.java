/*
 * Relays every received broadcast, whatever its intent, to the purchase screen by calling
 * onPurchasesUpdated on the listener given at construction.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to notify activity about updates to purchases.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public interface BroadcastListener {
        void onPurchasesUpdated();
    }

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, broadcasts are ignored. Otherwise the listener is cast to
        // InAppPurchaseActivity, so any other listener type makes this throw.
        if (listener != null) {
            ((InAppPurchaseActivity) listener).onPurchasesUpdated();
        }
    }
}
