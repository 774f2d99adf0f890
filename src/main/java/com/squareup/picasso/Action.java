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
    final boolean d;
    final int e;
    final int f;
    final int g;
    final String key;
    final Drawable h;
    final Object tag;

    boolean willReplay;
    boolean cancelled;

    Action(Picasso picasso, T target, Request request, int e, int f, int g,
           Drawable h, String key, Object tag, boolean d) {
        this.picasso = picasso;
        this.request = request;
        // The reference carries its action and is registered on picasso.referenceQueue, so the
        // action can be found once the target is collected.
        this.target = target == null ? null : new a<>(this, target, picasso.referenceQueue);
        this.e = e;
        this.f = f;
        this.d = d;
        this.g = g;
        this.h = h;
        this.key = key;
        // Falls back to the action itself, so tag is never null.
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

    /**
     * WeakReference that keeps a strong link back to its action.
     */
    static class a<M> extends WeakReference<M> {
        final Action action;

        a(Action action, M referent, ReferenceQueue<? super M> q) {
            super(referent, q);
            this.action = action;
        }
    }

}
