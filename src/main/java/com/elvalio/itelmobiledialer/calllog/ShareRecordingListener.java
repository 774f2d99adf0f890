/*
 * Handles the popup's share option. It closes the popup, looks up the file path for callId in
 * DataHelper and offers that file as an audio stream through a chooser.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.database.DataHelper;

/** Shares the call's recording file with another app and closes the popup. */
class ShareRecordingListener implements View.OnClickListener {
    private final CallDeatialsActivity activity;
    private final long callId;
    private final Dialog dialog;

    ShareRecordingListener(CallDeatialsActivity activity, long callId, Dialog dialog) {
        this.activity = activity;
        this.callId = callId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The path is read fresh from the database by call id rather than taken from
        // activity.recordingPath.
        String path = DataHelper.getInstance(activity).getFilePath(callId);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, RecordingFiles.uri(activity, path));
        // Read-only grant: receiving apps may read the file but not change it.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, null));
    }
}
