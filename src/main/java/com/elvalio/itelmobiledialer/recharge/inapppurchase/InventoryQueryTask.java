/*
 * Runs a blocking inventory query on an IabHelper and delivers the outcome on the thread of the
 * given Handler. If queryInventory throws IabException, that exception's result replaces the
 * success result and the inventory passed on is null.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.os.Handler;

import java.util.List;

class InventoryQueryTask implements Runnable {

	final IabHelper helper;
	final boolean querySubscriptions;
	final List skus;
	final Handler handler;
	final IabHelper.OnInventoryQueryListener listener;

	InventoryQueryTask(final IabHelper helper, final boolean querySubscriptions,
	                   final List skus, final Handler handler, final IabHelper.OnInventoryQueryListener listener) {
		this.helper = helper;
		this.querySubscriptions = querySubscriptions;
		this.skus = skus;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void run() {
		IabResult result = new IabResult(0, "Inventory refresh successful.");
		PurchaseMaps inv = null;
		try {
			inv = this.helper.queryInventory(this.querySubscriptions, this.skus);
		} catch (IabException ex) {
			result = ex.getResult();
		}

		// Marks the async operation as finished on this worker thread, before the listener is
		// posted.
		this.helper.flagEndAsync();
		final IabResult result_f = result;
		final PurchaseMaps inv_f = inv;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				InventoryQueryTask.this.listener.onQueryInventoryFinished(result_f, inv_f);
			}
		});
	}
}
