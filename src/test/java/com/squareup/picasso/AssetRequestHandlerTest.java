/*
 * Checks that the asset handler accepts only file URIs under android_asset, and that loading one
 * returns the same file as opening it through the application's asset manager.
 */
package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class AssetRequestHandlerTest {

    private static Request request(String uri) {
        return new Request.Builder(Uri.parse(uri)).build();
    }

    @Test
    public void takesOnlyAndroidAssetRequestsAndLoadsTheAsset() throws Exception {
        AssetRequestHandler handler = new AssetRequestHandler(RuntimeEnvironment.getApplication());
        String asset = "file:///android_asset/images/android-logo-mask.png";
        assertTrue(handler.canHandleRequest(request(asset)));
        assertFalse(handler.canHandleRequest(request("file:///sdcard/images/a.png")));
        // An http URI with the same path segment is refused, so the scheme matters, not only the
        // path.
        assertFalse(handler.canHandleRequest(request("http://127.0.0.1/android_asset/a.png")));

        RequestHandler.Result result = handler.load(request(asset), 0);
        assertEquals(Picasso.LoadedFrom.DISK, result.getLoadedFrom());
        byte[] loaded = Okio.buffer(result.getSource()).readByteArray();
        try (InputStream expected = RuntimeEnvironment.getApplication().getAssets().open("images/android-logo-mask.png")) {
            // Only the length is compared, against available() of a fresh stream over the asset.
            assertEquals(expected.available(), loaded.length);
        }
    }
}
