// Stand-in for the data binding runtime's mapper (androidx.databinding:databinding-runtime, not
// served): maps a layout id and its inflated root view(s) to a binding, or null for a layout the
// mapper does not know. DataBindingUtil asks the app's mapper and the mappers it depends on.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the runtime's class, this declares no getLayoutId or convertBrIdToString.
 */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
