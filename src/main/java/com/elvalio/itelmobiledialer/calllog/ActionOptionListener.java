/*
 * Handles the popup's edit option. It closes the popup first, then offers the file at
 * activity.recordingPath, as a content URI, to any app that accepts ACTION_EDIT for audio, through
 * a chooser.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/** Opens the recording in another app, where it can be edited, and closes the popup. */
class ActionOptionListener implements View.OnClickListener {
    private final CallDeatialsActivity activity;
    private final Dialog dialog;

    ActionOptionListener(CallDeatialsActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent open = new Intent(Intent.ACTION_EDIT);
        open.setDataAndType(RecordingFiles.uri(activity, activity.recordingPath), "audio/*");
        // Grants write as well as read so the chosen app can save changes back through the URI.
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(open, null));
    }
}
