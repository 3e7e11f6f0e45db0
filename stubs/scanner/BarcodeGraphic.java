// Stand-in for the barcode graphic of Mobile Vision's barcode-reader sample (outside code, not
// served): only its listener, which is told of each code found. The preview shows no picture here,
// so nothing is drawn.
package scanner;

import vision.BarcodeParcel;

public final class BarcodeGraphic {

    private BarcodeGraphic() {
    }

    public interface BarcodeListener {
        void onBarcodeDetected(BarcodeParcel barcode);
    }
}
