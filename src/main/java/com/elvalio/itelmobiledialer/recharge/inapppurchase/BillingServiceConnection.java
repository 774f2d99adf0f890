/*
 * Receives the billing service binding callbacks for an IabHelper and finishes its setup. On
 * connect it stores the service interface on the helper, checks in-app billing version 3 support
 * for the app's package and then subscription support, sets helper.setupDone, and reports one
 * IabResult to the optional listener. A failed first check or a RemoteException reports an error
 * and returns early. On disconnect it only clears helper.service.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {

	final IabHelper helper;
	final IabHelper.OnSetupFinishedListener listener;

	BillingServiceConnection(final IabHelper helper, final IabHelper.OnSetupFinishedListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		if (helper.debugLog) Log.d("IabHelper", "Billing service connected.");
		helper.service = IInAppBillingService.Stub.asInterface(service);
		final String packageName = helper.context.getPackageName();
		try {
			// check for in-app billing v3 support
			if (helper.debugLog) Log.d("IabHelper", "Checking for in-app billing 3 support.");
			int response = helper.service.isBillingSupported(3, packageName, "inapp");
			// Any nonzero response ends setup here: setupDone stays false and the success result
			// below is not sent.
			if (response != 0) {
				if (this.listener != null) {
					this.listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
				}

				// if in-app purchases aren't supported, neither are subscriptions.
				helper.subscriptionsSupported = false;
				return;
			}
			helper.logInfo("In-app billing version 3 supported for " + packageName);

			// check for v3 subscriptions support
			response = helper.service.isBillingSupported(3, packageName, "subs");
			// A failed subscription check is only logged and does not fail setup.
			if (response == 0) {
				if (helper.debugLog) Log.d("IabHelper", "Subscriptions AVAILABLE.");
				helper.subscriptionsSupported = true;
			} else {
				helper.logInfo("Subscriptions NOT AVAILABLE. Response: " + response);
			}

			helper.setupDone = true;
		} catch (RemoteException e) {
			if (this.listener != null) {
				this.listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
			}
			e.printStackTrace();
			return;
		}

		if (this.listener != null) {
			this.listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		if (helper.debugLog) Log.d("IabHelper", "Billing service disconnected.");
		// setupDone is left as it is; only the service reference is dropped.
		helper.service = null;
	}
}
