/*
 * Starts a store purchase when the user taps an amount in the list. The tapped row's map gives the
 * sku and the amount label, which are stored on InAppPurchaseActivity and then passed to
 * IabHelper.launchPurchaseFlow along with the activity's finish listener and payload.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;

import java.util.HashMap;

class AmountClickListener implements AdapterView.OnItemClickListener {

    private final InAppPurchaseActivity activity;

    AmountClickListener(InAppPurchaseActivity mInAppPurchaseActivity) {
        this.activity = mInAppPurchaseActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The cast assumes each adapter row is a String-to-String map holding the keys amount and
        // sku.
        HashMap<String, String> item = (HashMap<String, String>) adapterView.getItemAtPosition(i);
        Log.d("InAppPurchase-Test-Act", item.get("amount").toString());
        Log.d("InAppPurchase-Test-Act", item.get("sku").toString());
        // The trimmed values stay on the activity: the sku for this purchase, and the label that
        // BillingDataSource later reports as the amount.
        activity.sku = item.get("sku").toString().trim();
        activity.amountLabel = item.get("amount").toString().trim();
        Log.d("TAG", "CurrentSKU: " + activity.sku + " currentAmount: " + activity.amountLabel);
        Toast.makeText(activity,activity.getString(R.string.amount)+" "+activity.amountLabel,Toast.LENGTH_LONG).show();

        Log.d("InAppPurchase-Test-Act", "Launching purchase flow for credit "+activity.amountLabel);

        // 10001 is the request code the store screen's result returns under; launchPurchaseFlow
        // throws IllegalStateException if another billing operation is still running.
        activity.iabHelper.launchPurchaseFlow(activity, activity.sku, 10001, activity.purchaseFinishedListener, activity.payload);
    }
}
