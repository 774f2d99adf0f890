/*
 * Handles the popup's export option. It closes the popup, copies the file at
 * activity.recordingPath into the app's external music directory under the same file name, and
 * shows a toast with either the new path or a failure message.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies the recording to the app's music folder, tells where, and closes the popup. */
class ExportRecordingListener implements View.OnClickListener {
    private final CallDeatialsActivity activity;
    private final Dialog dialog;

    ExportRecordingListener(CallDeatialsActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        File source = new File(activity.recordingPath);
        // Keeps the source's file name, so exporting the same recording again targets the same
        // file.
        File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), source.getName());
        try {
            // REPLACE_EXISTING lets a repeated export overwrite the earlier copy instead of
            // throwing.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Toast.makeText(activity, activity.getString(R.string.recording_exported, target.getPath()), Toast.LENGTH_LONG).show();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(activity, R.string.recording_export_failed, Toast.LENGTH_LONG).show();
        }
    }
}
