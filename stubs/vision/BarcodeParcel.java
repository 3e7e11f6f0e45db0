// Stand-in for Mobile Vision's barcode (play-services-vision, not served): a code found by the
// stand-in detector (vision.BarcodeReader), handed from the scanner screen to the form in an intent.
// Its value is the code's text.
package vision;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeParcel implements Parcelable {
    /**
     * Only the text is kept, whereas Mobile Vision's Barcode also carries displayValue, format,
     * valueFormat and the corner points.
     */
    public final String value;

    public BarcodeParcel(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<BarcodeParcel> CREATOR = new Creator<BarcodeParcel>() {
        @Override
        public BarcodeParcel createFromParcel(Parcel in) {
            return new BarcodeParcel(in.readString());
        }

        @Override
        public BarcodeParcel[] newArray(int size) {
            return new BarcodeParcel[size];
        }
    };
}
