package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.content.Context;

/** What a recharge submission needs of a consumed purchase and the account that made it. */
class BillingDataSource {
    final Context context;
    final String userName;
    final String password;
    final String orderId;
    final String purchaseToken;
    final String signature;
    final String amount;

    /**
     * Values are copied when this is constructed, so later changes to the activity's fields don't
     * reach the submission.
     */
    BillingDataSource(InAppPurchaseActivity activity, Purchase purchase) {
        // The application context is held so the task does not keep a reference to the activity.
        context = activity.getApplicationContext();
        userName = activity.username;
        password = activity.password;
        orderId = purchase.orderId;
        purchaseToken = purchase.token;
        signature = purchase.signature;
        amount = activity.amountLabel;
    }

    /**
     * The pending recharge row, keyed as InAppRecharge updates it: the sku, sent as the
     * transaction reference, and the purchase token, sent as the product id.
     */
    ProductInfo record(String sku) {
        ProductInfo record = new ProductInfo();
        record.productId = amount;
        record.title = purchaseToken;
        record.description = sku;
        record.quantity = 1;
        record.validity = 2;
        return record;
    }
}
