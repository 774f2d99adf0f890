/*
 * A popup button handler that closes the dialog unless its activity is finishing.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.view.View;

/** Closes the popup. */
class CancelDialogListener implements View.OnClickListener {
    private final CallDeatialsActivity activity;
    private final Dialog dialog;

    CancelDialogListener(CallDeatialsActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Skipped while the activity finishes, when the window may already be going away.
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
