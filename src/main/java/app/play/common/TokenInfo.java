package app.play.common;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class TokenInfo extends ParcelableBase {
    public static final Parcelable.Creator<TokenInfo> CREATOR = new TokenInfoCreator();
    private final String accountName;
    private final int state;
    private final boolean enabled;

    TokenInfo(boolean enabled, String accountName, int state) {
        this.enabled = enabled;
        this.accountName = accountName;
        this.state = LookupStatus.fromValue(state) - 1;
    }

    public final int getState() {
        return LookupStatus.fromValue(this.state);
    }

    public final String getAccountName() {
        return this.accountName;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeBoolean(parcel, 1, this.enabled);
        ParcelWriter.writeString(parcel, 2, this.accountName, false);
        ParcelWriter.writeInt(parcel, 3, this.state);
        ParcelWriter.finishHeader(parcel, header);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
