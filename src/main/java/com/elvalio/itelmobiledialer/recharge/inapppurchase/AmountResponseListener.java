/*
 * Handles the server's answer to the amount-list request. An empty, failing or amount-less answer
 * closes the activity with an error; otherwise InAppPurchaseActivity.parseAmountList fills
 * activity.amounts and showAmountList displays them.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import com.android.volley.Response;

class AmountResponseListener implements Response.Listener {

    private final InAppPurchaseActivity activity;
    AmountResponseListener(InAppPurchaseActivity mInAppPurchaseActivity) {
        this.activity = mInAppPurchaseActivity;
    }

    @Override
    public void onResponse(Object o) {

        String response = (String) o;
        try {
            // The progress indicator is dismissed first, so it is gone on every path, including
            // errors.
            activity.dismissProgress();
            if (response == null || response.trim().length() == 0) {
                InAppPurchaseActivity.showErrorAndFinish(activity);
                return;
            }
            InAppPurchaseActivity.parseAmountList(activity, response.trim());
            if(activity.amounts.size() == 0) {
                InAppPurchaseActivity.showErrorAndFinish(activity);
            } else {
                InAppPurchaseActivity.showAmountList(activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            InAppPurchaseActivity.showErrorAndFinish(activity);
        }
    }
}
