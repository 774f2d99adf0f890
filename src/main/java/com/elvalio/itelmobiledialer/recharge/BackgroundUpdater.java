/*
 * Runnable that sets the registration icon view's background to the given drawable;
 * BalanceTransferActivity posts it to its Handler to show registration state.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.widget.ImageView;

import com.elvalio.itelmobiledialer.R;

class BackgroundUpdater implements Runnable {
	final BalanceTransferActivity activity;
	final int icon;

	BackgroundUpdater(BalanceTransferActivity activity, int icon) {
		this.activity = activity;
		this.icon = icon;
	}

	@Override
	public void run() {
		ImageView v = (ImageView) activity.findViewById(R.id.registrationIcon);
		v.setBackgroundResource(icon);
	}
}
