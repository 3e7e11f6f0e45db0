// Stand-in for the data binding runtime's base binding (androidx.databinding:databinding-runtime,
// not served). A binding class holds the views of its layout as fields, which its constructor looks
// up under the root it is given; this base keeps the root.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * The library's constructor also takes a component and a count of observed fields.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
