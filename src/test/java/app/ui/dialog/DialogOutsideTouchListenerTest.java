/*
 * Checks that DialogOutsideTouchListener cancels a dialog only when an ACTION_UP lands outside the
 * dialog's content view. The test shows a dialog that cancels on outside touches and lays out its
 * content from 10,10 to 110,110. It then feeds one release inside and one outside, idling the main
 * looper after each.
 */
package app.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogOutsideTouchListenerTest {
    @Test
    public void aReleaseOutsideTheContentCancelsTheDialog() {
        Dialog dialog = new Dialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        dialog.setCanceledOnTouchOutside(true);
        boolean[] cancelled = {false};
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        dialog.show();
        View decor = dialog.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        // Fixed bounds make the hit test predictable: 50,50 lies inside and 200,200 lies outside.
        content.layout(10, 10, 110, 110);
        DialogOutsideTouchListener listener = new DialogOutsideTouchListener(dialog, new Rect(0, 0, 0, 0));

        // A release inside returns false and leaves the dialog open.
        assertFalse(listener.onTouch(decor, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0)));
        // Dialog.cancel delivers its cancel listener through a message, so the looper must run
        // before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled[0]);
        listener.onTouch(decor, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
