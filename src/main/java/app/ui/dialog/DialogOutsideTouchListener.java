/*
 * Forwards touches that land outside a dialog's content area to the dialog as outside touches.
 * onTouch rebuilds the content bounds from the stored window insets, lets touches inside pass
 * through unconsumed, and otherwise hands a copied, rewritten event to Dialog.onTouchEvent.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogOutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int insetLeft;
    private final int insetTop;
    private final int touchSlop;

    public DialogOutsideTouchListener(Dialog dialog, Rect windowInsets) {
        this.dialog = dialog;
        this.insetLeft = windowInsets.left;
        this.insetTop = windowInsets.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext())
                .getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View contentView = view.findViewById(android.R.id.content);
        // Content coordinates are relative to the view, so the insets shift them: inset left 16
        // with content 300 wide at left 0 gives 16 to 316.
        int left = this.insetLeft + contentView.getLeft();
        int right = left + contentView.getWidth();
        int top = this.insetTop + contentView.getTop();
        int bottom = top + contentView.getHeight();
        RectF contentViewRect = new RectF(left, top, right, bottom);
        if (contentViewRect.contains(event.getX(), event.getY())) {
            return false;
        }
        MotionEvent outsideEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Before Android P the copy becomes a down event placed just past the touch slop above and
        // left of the origin, so the dialog treats it as outside its window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            outsideEvent.setAction(MotionEvent.ACTION_DOWN);
            outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(outsideEvent);
    }
}
