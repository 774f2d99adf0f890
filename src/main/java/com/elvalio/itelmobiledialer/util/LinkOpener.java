package com.elvalio.itelmobiledialer.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/** Opens a link or a local file in the app that handles it. */
public class LinkOpener {

    /** A local path as a file URI, "www." with http, anything else as it is. */
    public static Uri getUri(String link) {
        if (link.startsWith("/")) {
            return Uri.fromFile(new File(link));
        }
        if (link.startsWith("www.")) {
            return Uri.parse("http://" + link);
        }
        return Uri.parse(link);
    }

    public static void open(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, getUri(link));
        if (link.startsWith("/")) {
            // Other apps may read the app's files only through its file provider.
            intent.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(link)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Needed when the context is not an Activity, such as an application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("LinkOpener", "no app opens " + link);
        }
    }
}
