/*
 * Holds one store purchase. The constructor parses the purchase JSON into fields and keeps the raw
 * text and its signature as given; toString shows the item type and the raw JSON.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store describes it in its purchase JSON, with the store's signature. */
public class Purchase {
    final String itemType;
    final String orderId;
    final String packageName;
    final String sku;
    final long purchaseTime;
    final int purchaseState;
    final String developerPayload;
    final String token;
    final String originalJson;
    final String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        // Only text that is not a JSON object throws. A missing key takes the opt default: empty
        // text, or 0 for time and state.
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // The token is read from token, or from purchaseToken when token is absent.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
