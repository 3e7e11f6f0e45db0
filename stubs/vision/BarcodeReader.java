// Stand-in for Mobile Vision's barcode detector (play-services-vision, not served). The camera is a
// device: a frame here is the code in front of the camera, as the host hands it in
// (camera.CameraFeed.handInCode), so the detector finds that code in each frame and gives it to its
// processor. It needs nothing downloaded, so it is always operational.
package vision;

import android.content.Context;

import detection.TrackerProcessor;

public class BarcodeReader {
    private TrackerProcessor<BarcodeParcel> processor;

    private BarcodeReader() {
    }

    public void setProcessor(TrackerProcessor<BarcodeParcel> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        // This always returns true, while Mobile Vision's detector reports false until its native
        // library has been downloaded to the device.
        return true;
    }

    /** The camera feed calls this with each frame: the text of the code in view. */
    public void receiveFrame(String codeInView) {
        if (processor != null) {
            processor.receiveDetection(new BarcodeParcel(codeInView));
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeReader build() {
            return new BarcodeReader();
        }
    }
}
