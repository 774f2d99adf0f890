/*
 * Closes the purchase screen by finishing InAppPurchaseActivity when its close control is tapped.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    private final InAppPurchaseActivity activity;

    CloseClickListener(InAppPurchaseActivity mInAppPurchaseActivity) {
        this.activity = mInAppPurchaseActivity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
