package com.elvalio.itelmobiledialer.recharge.inappbilling;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

    private final InAppPurchaseBillingActivity activity;

    FinishOnClickListener(InAppPurchaseBillingActivity mInAppPurchaseBillingActivity) {
        this.activity = mInAppPurchaseBillingActivity;
    }

    @Override
    public void onClick(View view) {
        // Any click on the attached view closes the billing activity.
        activity.finish();
    }
}
