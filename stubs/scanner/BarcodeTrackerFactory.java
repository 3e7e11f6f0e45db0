// Stand-in for the tracker factory of Mobile Vision's barcode-reader sample (outside code, not
// served): each code the detector finds gets a tracker that tells the listener about it.
package scanner;

import detection.TrackerProcessor;
import vision.BarcodeParcel;

public class BarcodeTrackerFactory implements TrackerProcessor.Factory<BarcodeParcel> {
    private final BarcodeGraphic.BarcodeListener listener;

    public BarcodeTrackerFactory(BarcodeGraphic.BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public TrackerProcessor.Tracker<BarcodeParcel> create(BarcodeParcel barcode) {
        return listener::onBarcodeDetected;
    }
}
