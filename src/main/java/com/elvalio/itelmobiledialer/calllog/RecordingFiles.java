package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** A recording file as a content URI that other apps may read. */
class RecordingFiles {
    static Uri uri(Context context, String path) {
        // The authority is the package name plus ".fileprovider" and must match the declared
        // provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
