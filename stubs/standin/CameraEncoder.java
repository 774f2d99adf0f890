package standin;

import com.elvalio.itelmobiledialer.video.encoding.H264Frame;

import java.util.Random;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the device's camera and its H.264 encoder: puts a NAL unit into the queue every
 * 66 ms (about 15 frames a second), a large IDR unit every 15th frame and smaller ones between.
 */
public class CameraEncoder {
    private final BlockingQueue<H264Frame> out;
    private final Random random = new Random();
    private volatile boolean running;

    public CameraEncoder(BlockingQueue<H264Frame> out) {
        this.out = out;
    }

    public void start() {
        running = true;
        Thread t = new Thread(() -> {
            for (int n = 0; running; n++) {
                H264Frame frame = new H264Frame();
                frame.data = new byte[n % 15 == 0 ? 3000 : 800];
                random.nextBytes(frame.data);
                // Only the NAL header byte is real H.264; the rest is random bytes.
                frame.data[0] = (byte) (n % 15 == 0 ? 0x65 : 0x41);
                frame.timestamp = System.currentTimeMillis();
                out.offer(frame);
                try {
                    Thread.sleep(66);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
    }
}
