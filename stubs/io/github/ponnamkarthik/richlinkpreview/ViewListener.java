package io.github.ponnamkarthik.richlinkpreview;

/** Stand-in for the link preview library's callback. */
public interface ViewListener {
    void onSuccess(boolean status);

    void onError(Exception e);
}
