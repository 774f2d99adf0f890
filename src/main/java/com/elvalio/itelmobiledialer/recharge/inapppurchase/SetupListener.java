package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;

/**
 * Once billing is set up, listens for purchase updates and looks for owned amounts to consume;
 * otherwise tells the user that billing is unavailable.
 */
class SetupListener implements IabHelper.OnSetupFinishedListener {
    private final InAppPurchaseActivity activity;

    SetupListener(InAppPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // A null helper means nothing is set up: no receiver and no inventory query.
        if (activity.iabHelper == null) {
            return;
        }
        if (result.response != 0) {
            Toast.makeText(activity, activity.getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        // The receiver is registered before the inventory query, so updates that arrive during the
        // query are still received.
        activity.broadcastReceiver = new IabBroadcastReceiver(activity);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // The store sends this broadcast from its own app.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(activity.broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(activity.broadcastReceiver, filter);
        }
        activity.iabHelper.queryInventoryAsync(activity.inventoryListener);
    }
}
