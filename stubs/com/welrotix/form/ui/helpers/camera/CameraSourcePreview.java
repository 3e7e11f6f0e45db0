// Stand-in for the camera preview view of Mobile Vision's barcode-reader sample (outside code, not
// served): the camera is a device, so it shows no picture; it starts, stops and releases the
// camera feed it is given (camera.CameraFeed, whose codes come from the host).
package com.welrotix.form.ui.helpers.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

import camera.CameraFeed;

public class CameraSourcePreview extends FrameLayout {
    private CameraFeed feed;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** IOException is the camera's failure to open; the host's camera always opens. */
    public void start(CameraFeed feed) throws IOException {
        this.feed = feed;
        // A null feed throws here, while the sample's preview stops instead.
        feed.start();
    }

    public void stop() {
        if (feed != null) {
            feed.stop();
        }
    }

    public void release() {
        if (feed != null) {
            feed.release();
            feed = null;
        }
    }
}
