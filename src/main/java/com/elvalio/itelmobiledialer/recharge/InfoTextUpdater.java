/*
 * Runnable that writes the given text into the info TextView; BalanceTransferActivity posts it to
 * its Handler whenever the balance text changes.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.R;

class InfoTextUpdater implements Runnable {
	final BalanceTransferActivity activity;
	final CharSequence text;

	InfoTextUpdater(BalanceTransferActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		TextView infoTextView = (TextView) activity.findViewById(R.id.info);
		infoTextView.setText(text);
	}
}
