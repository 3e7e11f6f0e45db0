/*
 * Carries a name, a byte token, five lists of byte tokens and an int id list across a parcel in
 * the safe-parcel format. writeToParcel frames the fields in an object header and writes each one
 * under its own id. CREATOR reads them back, so the ids written here and the ids it reads must
 * stay in step. The fields are package-private and final, and only the constructor sets them.
 */
package parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A name with its byte tokens, lists of tokens and ids; parcelled as fields 2 to 9 in the order of
 * the constructor, and read back by ByteArrayDataCreator.
 */
public final class AddLineCell extends AbstractSafeParcelable {
    /**
     * Android finds a Parcelable's creator through this public static field named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new ByteArrayDataCreator();
    final String name;
    final byte[] token;
    final byte[][] tokens4;
    final byte[][] tokens5;
    final byte[][] tokens6;
    final byte[][] tokens7;
    final int[] ids;
    final byte[][] tokens9;

    public AddLineCell(String name, byte[] token, byte[][] tokens4, byte[][] tokens5, byte[][] tokens6,
            byte[][] tokens7, int[] ids, byte[][] tokens9) {
        this.name = name;
        this.token = token;
        this.tokens4 = tokens4;
        this.tokens5 = tokens5;
        this.tokens6 = tokens6;
        this.tokens7 = tokens7;
        this.ids = ids;
        this.tokens9 = tokens9;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Starts the object header and returns its position, which finishObjectHeader needs in
        // order to write back the total size.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Passing false skips a null value entirely instead of writing a null marker, so a null
        // field is simply absent from the parcel; every field below does the same.
        SafeParcelWriter.writeString(parcel, 2, name, false);
        SafeParcelWriter.writeByteArray(parcel, 3, token, false);
        SafeParcelWriter.writeByteArrayArray(parcel, 4, tokens4, false);
        SafeParcelWriter.writeByteArrayArray(parcel, 5, tokens5, false);
        SafeParcelWriter.writeByteArrayArray(parcel, 6, tokens6, false);
        SafeParcelWriter.writeByteArrayArray(parcel, 7, tokens7, false);
        SafeParcelWriter.writeIntArray(parcel, 8, ids, false);
        SafeParcelWriter.writeByteArrayArray(parcel, 9, tokens9, false);
        // Writes the object's size back into the header so a reader can find where the object ends
        // or skip it whole.
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
