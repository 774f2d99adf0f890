package com.elvalio.itelmobiledialer.recharge.inappbilling;

import com.android.volley.Response;

class BillingResponseListener implements Response.Listener {

    private final InAppPurchaseBillingActivity activity;
    BillingResponseListener(InAppPurchaseBillingActivity mInAppPurchaseBillingActivity) {
        this.activity = mInAppPurchaseBillingActivity;
    }

    @Override
    public void onResponse(Object o) {

        String response = (String) o;
        try {
            // Dismissed first, so the progress indicator is gone on every path below, including
            // the catch.
            activity.dismissProgress();
            // A blank body is handled like a body that parses to zero products.
            if (response == null || response.trim().length() == 0) {
                InAppPurchaseBillingActivity.showNoProducts(activity);
                return;
            }
            InAppPurchaseBillingActivity.parseProducts(activity, response.trim());
            if(activity.products.size() == 0) {
                InAppPurchaseBillingActivity.showNoProducts(activity);
            } else {
                InAppPurchaseBillingActivity.showProducts(activity);
            }

        } catch (Exception e) {
            // Any parse failure shows the empty-products view instead of crashing.
            e.printStackTrace();
            InAppPurchaseBillingActivity.showNoProducts(activity);
        }
    }
}
