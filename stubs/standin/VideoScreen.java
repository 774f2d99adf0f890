package standin;

import android.graphics.Bitmap;

/** Stand-in for the device's video surface: keeps the last picture shown and counts them. */
public class VideoScreen {
    public volatile Bitmap last;
    public volatile int shown;

    public void show(Bitmap picture) {
        last = picture;
        shown++;
    }
}
