package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class AssetRequestHandler extends RequestHandler {
  private final Object lock = new Object();
  private final Context context;

  private AssetManager assetManager;

  AssetRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandleRequest(Request data) {
    Uri uri = data.uri;
    return ("file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0)));
  }

  @Override public RequestHandler.Result load(Request request, int networkPolicy)
      throws IOException {
    // The AssetManager is fetched lazily on first load and rechecked under the lock before
    // assignment.
    if (assetManager == null) {
      synchronized (lock) {
        if (assetManager == null) {
          assetManager = context.getAssets();
        }
      }
    }

    okio.Source source = okio.Okio.source(assetManager.open(request.uri.toString().substring(ANDROID_ASSET_PREFIX_LENGTH)));
    return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
  }

  private static final int ANDROID_ASSET_PREFIX_LENGTH = "file:///android_asset/".length();
}
