/*
 * Names an API feature with a version and sends it between processes as a safe parcel. Two version
 * fields are kept so that a reader of the int field still gets a value. getVersion picks between
 * them, and equality, hashing, printing and the parcel's long field all go through it.
 */
package app.play.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class Feature
        extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
    private final String name;
    @Deprecated
    private final int legacyVersion;
    private final long version;

    public Feature(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
        // With only a long version given, the legacy field is set to -1.
        this.legacyVersion = -1;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Feature) {
            Feature feature = (Feature)other;
            // Two features are equal when their names match, including both being null, and their
            // resolved versions match. For example, ("x", 5, -1) equals ("x", 5L) because both
            // resolve to 5.
            return this.getName() != null && this.getName().equals(feature.getName()) || this.getName() == null && feature.getName() == null ? this.getVersion() == feature.getVersion() : false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.getName(), this.getVersion());
    }

    public String getName() {
        return this.name;
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", this.getName());
        helper.add("version", this.getVersion());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1, 2 and 3 must match what FeatureCreator reads. Field 2 gets the raw legacy
        // int, not the resolved version.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        SafeParcelWriter.writeLong(parcel, 3, this.getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    // -1 means no version was set, so the legacy one is used
    public long getVersion() {
        return this.version == -1L ? (long)this.legacyVersion : this.version;
    }
}
