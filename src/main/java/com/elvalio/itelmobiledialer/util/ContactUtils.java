/*
 * Looks up a phone number in the device contacts through PhoneLookup and reads one column of the
 * first match. The name, id and lookup-key getters differ only in that column, and the photo
 * getter feeds the id lookup into a photo stream.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/**
 * Reads the device contacts for a phone number; each lookup gives null when there is no contact.
 */
public class ContactUtils {

    private static String lookup(Context context, String number, String column) {
        // Null or empty numbers skip the query.
        if (number == null || number.length() == 0) {
            return null;
        }
        // The number is URI-encoded so that characters such as '+' or '#' stay inside one path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            // A failed query is logged and ends in the same null as no match.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    public static String getContactId(Context context, String number) {
        return lookup(context, number, PhoneLookup._ID);
    }

    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, PhoneLookup.LOOKUP_KEY);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        String id = getContactId(context, number);
        if (id == null) {
            return null;
        }
        // The id comes back from the query as text, so it is parsed to a long to build the contact
        // URI.
        Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
        InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
        return in == null ? null : BitmapFactory.decodeStream(in);
    }
}
