package safeparcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * A Parcelable written field by field with ParcelWriter.
 */
public abstract class ParcelableBase extends AbstractSafeParcelable {
}
