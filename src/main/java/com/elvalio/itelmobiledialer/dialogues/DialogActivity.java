/*
 * Shows a push message in the app's green dialog, started with KEY_DIALOG_TYPE set to
 * MESSAGE_FROM_FCM. Title, message and an optional link come from intent extras. Closing the
 * dialog by any means ends the activity, and a link adds an open button that opens it and then
 * closes the dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.util.LinkOpener;

/**
 * Shows a message from outside the app's screens (a push message) in the app's dialog; a link
 * opens from its button. The activity ends with the dialog.
 */
public class DialogActivity extends Activity {
    public enum DialogType {
        MESSAGE_FROM_FCM
    }

    /**
     * A field so the button listener, created before build, can reach the dialog once it is built.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or different type ends the activity at once without showing anything.
        if (getIntent().getSerializableExtra("KEY_DIALOG_TYPE") != DialogType.MESSAGE_FROM_FCM) {
            finish();
            return;
        }
        DialogProvider.Builder builder = DialogProvider.newBuilder(this);
        builder.type = DialogProvider.DialogType.GREEN;
        builder.title = getIntent().getStringExtra("KEY_DIALOG_TITLE");
        builder.message = getIntent().getStringExtra("KEY_DIALOG_MESSAGE");
        final String link = getIntent().getStringExtra("KEY_DIALOG_LINK");
        // Without a link no positive button is configured, leaving whatever the builder shows by
        // default.
        if (link != null) {
            builder.positiveText = getString(R.string.open);
            builder.positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkOpener.open(DialogActivity.this, link);
                    // Dismissing here also finishes the activity through the dismiss listener.
                    dialog.dismiss();
                }
            };
        }
        dialog = builder.build();
        // Ties the activity's life to the dialog: back, outside touch or a button all end it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
