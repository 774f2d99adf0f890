/*
 * Volley error callback that only logs the error message at verbose level; String.valueOf logs a
 * null message as "null" rather than throwing.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class AmountErrorListener implements Response.ErrorListener {

    AmountErrorListener(InAppPurchaseActivity inAppPurchaseActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.v("InAppPurchase-Test-Act", String.valueOf(volleyError.getMessage()));
    }
}
