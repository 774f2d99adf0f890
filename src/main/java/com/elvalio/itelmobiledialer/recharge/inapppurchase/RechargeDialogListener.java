package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.content.DialogInterface;

/** Closes InAppRecharge's notice that another payment method is needed. */
class RechargeDialogListener implements DialogInterface.OnClickListener {
    private final InAppRecharge recharge;

    RechargeDialogListener(InAppRecharge recharge) {
        this.recharge = recharge;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click on any button only dismisses the dialog.
        dialog.dismiss();
    }
}
