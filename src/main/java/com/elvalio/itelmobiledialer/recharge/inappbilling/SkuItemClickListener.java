package com.elvalio.itelmobiledialer.recharge.inappbilling;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;

import java.util.HashMap;

class SkuItemClickListener implements AdapterView.OnItemClickListener {

    private final InAppPurchaseBillingActivity activity;

    SkuItemClickListener(InAppPurchaseBillingActivity mInAppPurchaseBillingActivity) {
        this.activity = mInAppPurchaseBillingActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Each item is a HashMap with "sku" and "amount" keys. A missing key throws
        // NullPointerException.
        HashMap<String, String> item = (HashMap<String, String>) adapterView.getItemAtPosition(i);
        Log.d("InAppPurchase-Test-Act", item.get("amount").toString());
        Log.d("InAppPurchase-Test-Act", item.get("sku").toString());
        // The trimmed selection is stored on the activity, and the same values are passed to
        // launchPurchaseFlow.
        activity.currentSku = item.get("sku").toString().trim();
        activity.currentAmount = item.get("amount").toString().trim();
        Log.d("TAG", "CurrentSKU: " + activity.currentSku + " currentAmount: " + activity.currentAmount);
        Toast.makeText(activity,activity.getString(R.string.amount)+" "+activity.currentAmount,Toast.LENGTH_LONG).show();

        Log.d("InAppPurchase-Test-Act", "Launching purchase flow for credit "+activity.currentAmount);

        activity.launchPurchaseFlow(activity, activity.currentAmount, activity.currentSku);
    }
}
