// Stand-in for Mobile Vision's camera source (play-services-vision, not served). The camera is a
// device, so its frames come from the host: a test or the start under Robolectric hands in the code
// in front of the camera with handInCode(text). A started feed gives each code handed in, in order,
// to its detector on the main thread; codes handed in while no feed runs wait for the next start.
package camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import vision.BarcodeReader;

public class CameraFeed {
    private static final List<String> codesInView = new ArrayList<>();
    private static CameraFeed running;

    private final BarcodeReader detector;

    private CameraFeed(BarcodeReader detector) {
        this.detector = detector;
    }

    /** Host side: a code comes in front of the camera. */
    public static synchronized void handInCode(String text) {
        codesInView.add(text);
        if (running != null) {
            running.deliver();
        }
    }

    public void start() {
        synchronized (CameraFeed.class) {
            running = this;
        }
        deliver();
    }

    public void stop() {
        synchronized (CameraFeed.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public void release() {
        stop();
    }

    private void deliver() {
        // Frames reach the detector on the main looper; Mobile Vision runs its detector on a
        // processing thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String code = nextCode(); code != null; code = nextCode()) {
                detector.receiveFrame(code);
            }
        });
    }

    private String nextCode() {
        synchronized (CameraFeed.class) {
            return running == this && !codesInView.isEmpty() ? codesInView.remove(0) : null;
        }
    }

    /** The host's camera has no settings: facing, size, rate, focus and flash are accepted and not kept. */
    public static class Builder {
        private final BarcodeReader detector;

        /**
         * The context is ignored and nulls pass, where Mobile Vision's builder rejects a null
         * context or detector.
         */
        public Builder(Context context, BarcodeReader detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setFocusMode(String mode) {
            return this;
        }

        public Builder setFlashMode(String mode) {
            return this;
        }

        public CameraFeed build() {
            return new CameraFeed(detector);
        }
    }
}
