// Stand-in for androidx.percentlayout's PercentRelativeLayout (not served): a plain RelativeLayout,
// as the app's layouts give it no percent sizes and the code only sets its colour, tint and
// visibility.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * No percent sizes: unlike the library, children get plain RelativeLayout params.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
