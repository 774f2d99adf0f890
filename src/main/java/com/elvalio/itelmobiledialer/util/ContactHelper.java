package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Lets the user pick a contact's phone number and reads the number from the picked URI.
 */
public class ContactHelper {
    private static final ContactHelper instance = new ContactHelper();

    public static ContactHelper getInstance() {
        return instance;
    }

    public void pickContact(Activity activity, int requestCode) {
        // Picking from phone rows makes the returned URI a phone data row, which getPhoneNumber
        // reads.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), requestCode);
    }

    /** The picked number, or null when the URI gives none. */
    public String getPhoneNumber(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Any query failure is logged and gives null rather than throwing.
            cursor = context.getContentResolver().query(uri, new String[]{Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
