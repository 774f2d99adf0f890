/*
 * Runnable that stores a local record for the SKU, then submits the recharge through InAppRecharge
 * with the data source's credentials, order id and purchase token.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.database.DataHelper;

class RechargeRequestTask implements Runnable {

    private final BillingDataSource dataSource;
    private final String sku;

    RechargeRequestTask(BillingDataSource mBillingDataSource, String mSKU) {
        this.dataSource = mBillingDataSource;
        this.sku = mSKU;
    }

    @Override
    public void run() {
        // Recorded pending first, so that InAppRecharge's status update finds the row.
        DataHelper.getInstance(dataSource.context).insertRecharge(dataSource.record(sku));
        InAppRecharge recharge = new InAppRecharge();
        String currency = SIPProvider.currencyCode;
        // Falls back to "USD" when SIPProvider holds no currency code.
        if (currency == null) {
            currency = "USD";
        }
        // The endpoint path is appended directly to billingUrl, so that base must end with a
        // separator.
        recharge.submitRecharge(SIPProvider.getConfig().billingUrl + "api/rechargeByAPI.jsp?", dataSource.userName, dataSource.password, dataSource.orderId, sku, dataSource.purchaseToken, currency, false, dataSource.context);
    }
}
