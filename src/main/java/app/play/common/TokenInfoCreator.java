/*
 * Rebuilds a TokenInfo from a SafeParcel by walking field headers up to the end position that the
 * object header gave. Ids 1 to 3 fill enabled, the account name and state, any other id is
 * skipped, and a repeated id overwrites the earlier value. Fields that are missing stay false,
 * null and 0.
 */
package app.play.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields TokenInfo.writeToParcel writes: 1 enabled, 2 account name, 3 state.
 */
final class TokenInfoCreator implements Parcelable.Creator<TokenInfo> {
    @Override
    public TokenInfo createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        String accountName = null;
        int state = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    enabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    accountName = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // The position is checked against end before the object is built, so a length mismatch is
        // reported instead of a partly read TokenInfo being returned.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TokenInfo(enabled, accountName, state);
    }

    @Override
    public TokenInfo[] newArray(int size) {
        return new TokenInfo[size];
    }
}
