/*
 * Round-trips Feature and TokenInfo through an Android Parcel and checks their values, equality
 * and toString form. It also checks that TokenInfo reports LookupStatus.UNKNOWN for state numbers
 * on either side of its range.
 */
package app.play.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureParcelTest {
    /**
     * Writes the value, then rewinds to position 0 before the creator reads, then recycles the
     * parcel. Without the rewind the read would start after the written data.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void featureAndTokenInfoComeBackFromAParcel() {
        Feature feature = roundTrip(new Feature("name", 7L), Feature.CREATOR);
        assertEquals(new Feature("name", 7L), feature);
        assertEquals("Feature{name=name, version=7}", feature.toString());
        // With the three-argument constructor and -1 as the long argument, the int 3 is what
        // getVersion reports after the round trip.
        assertEquals(3L, roundTrip(new Feature("old", 3, -1L), Feature.CREATOR).getVersion());

        TokenInfo token = roundTrip(new TokenInfo(true, "user@example.com", 2), TokenInfo.CREATOR);
        assertTrue(token.isEnabled());
        assertEquals("user@example.com", token.getAccountName());
        assertEquals(3, token.getState());
    }

    @Test
    public void tokenStateOutOfRangeReadsAsUnknown() {
        // Both 99 and -1 read as UNKNOWN, so values above and below the known states are folded
        // the same way.
        assertEquals(LookupStatus.UNKNOWN, new TokenInfo(false, null, 99).getState());
        assertEquals(LookupStatus.UNKNOWN, new TokenInfo(false, null, -1).getState());
    }
}
