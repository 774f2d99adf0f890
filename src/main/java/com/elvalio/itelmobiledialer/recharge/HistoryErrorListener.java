package com.elvalio.itelmobiledialer.recharge;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** A failed history request: the list gives way to the error message. */
class HistoryErrorListener implements Response.ErrorListener {
    private final RechargeReportActivityNewAPI activity;

    HistoryErrorListener(RechargeReportActivityNewAPI activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The spinner stops before the list is redrawn.
        RechargeReportActivityNewAPI.dismissProgress(activity);
        // Cleared so no rows from an earlier success remain beside the error.
        activity.rechargeList.clear();
        RechargeReportActivityNewAPI.updateList(activity);
    }
}
