/*
 * Rebuilds an AddLineCell from a parcel in SafeParcelable format. createFromParcel validates the
 * object header to learn where the object ends, then reads field headers in a loop and dispatches
 * each one by field id to the matching SafeParcelReader method. The values are kept in locals and
 * passed to the AddLineCell constructor in field-id order, 2 through 9.
 */
package parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteArrayDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringField2 = null;
        byte[] bytesField3 = null;
        byte[][] arraysField4 = null;
        byte[][] arraysField5 = null;
        byte[][] arraysField6 = null;
        byte[][] arraysField7 = null;
        int[] intsField8 = null;
        byte[][] arraysField9 = null;
        // Fields may arrive in any order or be absent; an absent field stays null in the
        // constructor call.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    stringField2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    bytesField3 = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 4:
                    arraysField4 = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 5:
                    arraysField5 = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 6:
                    arraysField6 = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 7:
                    arraysField7 = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 8:
                    intsField8 = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 9:
                    arraysField9 = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their encoded size, so a parcel that carries
                    // extra fields can still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading stopped short of or went past the end declared in the header, which
        // rejects a malformed parcel.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AddLineCell(stringField2, bytesField3, arraysField4, arraysField5, arraysField6, arraysField7,
                intsField8, arraysField9);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AddLineCell[i];
    }
}
