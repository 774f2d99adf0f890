/*
 * Keeps the last loaded cursor, hands it out again when loading restarts, and reloads when content
 * has changed or nothing is loaded yet. The cursor that is replaced or reset is closed, unless it
 * is the same object as the new one.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a cursor in the background and loads again when the cursor's notification URI changes;
 * it closes the cursors it replaces.
 */
@SuppressWarnings("rawtypes")
public abstract class ContextLoader extends AsyncTaskLoader {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ContextLoader(Context context) {
        super(context);
    }

    /**
     * Meant for each cursor a subclass loads. The shared observer then forces a reload whenever
     * content at uri changes.
     */
    public void setNotificationUri(Cursor loaded, Uri uri) {
        loaded.setNotificationUri(getContext().getContentResolver(), uri);
        loaded.registerContentObserver(observer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deliverResult(Object data) {
        // The old cursor is kept until the new one has been delivered, so the consumer never holds
        // a closed cursor.
        Cursor old = cursor;
        cursor = (Cursor) data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Skips closing when the same cursor is delivered again, as onStartLoading does with its
        // cached cursor.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when a change arrived while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Loading is stopped before the cached cursor is closed and dropped.
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
