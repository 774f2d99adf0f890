/*
 * Holds the settings of one image load, with its target held behind a weak reference. Subclasses
 * supply complete and error to deliver the bitmap or the failure.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A single image load bound to a weakly referenced target.
 */
abstract class Action<T> {

    final Picasso picasso;
    final Request request;
    final WeakReference<T> target;
    final boolean noFade;
    final int memoryPolicy;
    final int networkPolicy;
    final int errorResId;
    final String key;
    final Drawable errorDrawable;
    final Object tag;

    boolean willReplay;
    boolean cancelled;

    Action(Picasso picasso, T target, Request request, int memoryPolicy, int networkPolicy, int errorResId,
           Drawable errorDrawable, String key, Object tag, boolean noFade) {
        this.picasso = picasso;
        this.request = request;
        // Registering with picasso.referenceQueue lets the reference be enqueued once the target
        // is collected. A null target leaves this field null, and getTarget then returns null.
        this.target = target == null ? null : new RequestWeakReference<>(this, target, picasso.referenceQueue);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.noFade = noFade;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.key = key;
        // Without a tag, the action tags itself, so no two untagged actions share a tag.
        this.tag = (tag != null ? tag : this);
    }

    abstract void complete(Bitmap result, Picasso.LoadedFrom from);

    abstract void error(Exception e);

    void cancel() {
        cancelled = true;
    }

    T getTarget() {
        return target == null ? null : target.get();
    }

    static class RequestWeakReference<M> extends WeakReference<M> {
        /**
         * A strong link back to the action, so a reference taken from the queue shows which action
         * lost its target.
         */
        final Action action;

        RequestWeakReference(Action action, M referent, ReferenceQueue<? super M> q) {
            super(referent, q);
            this.action = action;
        }
    }

}
