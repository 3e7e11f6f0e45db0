package com.welrotix.form.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/** A read barcode's text, handed from the barcode screen to the form as the extra "barcode". */
public class BarcodeParcel implements Parcelable {

    public String value;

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
        public BarcodeParcel createFromParcel(Parcel source) {
            return new BarcodeParcel(source.readString());
        }

        @Override
        public BarcodeParcel[] newArray(int size) {
            return new BarcodeParcel[size];
        }
    };
}
