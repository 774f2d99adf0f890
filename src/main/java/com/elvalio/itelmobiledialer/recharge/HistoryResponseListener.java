package com.elvalio.itelmobiledialer.recharge;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the history answer into records; an answer with no records, such as a refused password's
 * status, leaves the list empty and shows the error message.
 */
class HistoryResponseListener implements Response.Listener<JSONArray> {
    private final RechargeReportActivityNewAPI activity;

    HistoryResponseListener(RechargeReportActivityNewAPI activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONArray response) {
        // Cleared first, so each answer replaces the list rather than adding to it.
        activity.rechargeList.clear();
        for (int i = 0; i < response.length(); i++) {
            JSONObject row = response.optJSONObject(i);
            // Non-object rows and rows without number are skipped. An answer with only a status
            // gives an empty list.
            if (row == null || !row.has("number")) {
                continue;
            }
            RechargeRecord record = new RechargeRecord();
            // Missing fields become empty strings.
            record.number = row.optString("number");
            record.date = row.optString("date");
            record.time = row.optString("time");
            record.amount = row.optString("amount");
            record.note = row.optString("note");
            activity.rechargeList.add(record);
        }
        RechargeReportActivityNewAPI.dismissProgress(activity);
        RechargeReportActivityNewAPI.updateList(activity);
    }
}
