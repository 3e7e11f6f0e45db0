/*
 * Holds an account name, an enabled flag and a lookup state, and writes them as a safe parcel with
 * field ids 1 to 3 for TokenInfoCreator to read back.
 */
package app.play.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class TokenInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TokenInfo> CREATOR = new TokenInfoCreator();
    private final String accountName;
    private final int state;
    private final boolean enabled;

    TokenInfo(boolean enabled, String accountName, int state) {
        this.enabled = enabled;
        this.accountName = accountName;
        // The stored value is the LookupStatus.fromValue result minus one, and this stored int is
        // what goes into parcel field 3.
        this.state = LookupStatus.fromValue(state) - 1;
    }

    public final int getState() {
        // The stored value is passed through LookupStatus.fromValue again before it is returned.
        return LookupStatus.fromValue(this.state);
    }

    public final String getAccountName() {
        return this.accountName;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, this.enabled);
        SafeParcelWriter.writeString(parcel, 2, this.accountName, false);
        // Field 3 carries the stored state as it is, after the minus-one offset from the
        // constructor.
        SafeParcelWriter.writeInt(parcel, 3, this.state);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
