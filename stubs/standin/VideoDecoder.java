package standin;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the device's H.263 video decoder: gives a picture of the frame's size, one grey
 * level taken from the frame's bytes.
 */
public class VideoDecoder {
    public static Bitmap decode(byte[] frame, int width, int height) {
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xFF;
        }
        int grey = frame.length == 0 ? 0 : sum / frame.length;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One flat grey, not the decoded image.
        picture.eraseColor(Color.rgb(grey, grey, grey));
        return picture;
    }
}
