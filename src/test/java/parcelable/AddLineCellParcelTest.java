/*
 * Round-trips an AddLineCell through a Parcel and checks that every field comes back in order,
 * with null arrays read back as null.
 */
package parcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddLineCellParcelTest {
    @Test
    public void fieldsTwoToNineComeBackInOrderAndMissingOnesStayNull() {
        byte[][] four = {{4}};
        byte[][] nine = {{9}, {9, 9}};
        // Nulls sit between set fields, so a read that lost its place would shift the later arrays
        // and fail.
        AddLineCell cell = new AddLineCell("user", new byte[]{3}, four, null, new byte[][]{{6}}, null, new int[]{8, 80}, nine);
        Parcel parcel = Parcel.obtain();
        cell.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the first written byte rather than from the end.
        parcel.setDataPosition(0);

        AddLineCell read = (AddLineCell) AddLineCell.CREATOR.createFromParcel(parcel);
        assertEquals("user", read.name);
        assertArrayEquals(new byte[]{3}, read.token);
        assertArrayEquals(four, read.tokens4);
        assertNull(read.tokens5);
        assertArrayEquals(new byte[][]{{6}}, read.tokens6);
        assertNull(read.tokens7);
        assertArrayEquals(new int[]{8, 80}, read.ids);
        assertArrayEquals(nine, read.tokens9);
        // newArray must give an array of AddLineCell's own type, not Object[].
        assertEquals(AddLineCell[].class, AddLineCell.CREATOR.newArray(2).getClass());
    }
}
