// Stand-in for the data binding runtime's entry point (androidx.databinding:databinding-runtime,
// not served): sets or inflates a layout and binds its root through the mappers. The first mapper
// is the app's own, <package name>.DataBinderMapperImpl (the class that the data binding compiler
// would name in its generated code); the mappers it lists in collectDependencies() follow.
package androidx.databinding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    private static final List<DataBinderMapper> mappers = new ArrayList<>();

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bindToAddedViews(content, 0, layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        boolean useChildren = parent != null && attachToParent;
        int start = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        return useChildren ? bindToAddedViews(parent, start, layoutId) : bind(view, new View[] {view}, layoutId);
    }

    private static <T extends ViewDataBinding> T bindToAddedViews(ViewGroup parent, int start, int layoutId) {
        View[] views = new View[parent.getChildCount() - start];
        for (int i = 0; i < views.length; i++) {
            views[i] = parent.getChildAt(start + i);
        }
        return bind(views.length == 1 ? views[0] : null, views, layoutId);
    }

    /** One root goes to the single-view mapping, several (a merge layout) to the array mapping. */
    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, View[] views, int layoutId) {
        if (views.length == 0) {
            return null;
        }
        for (DataBinderMapper mapper : mappers(views[0].getContext())) {
            // Passes null as the component every time, where the library passes its default
            // component, set through setDefaultComponent.
            ViewDataBinding binding = root != null ? mapper.getDataBinder(null, root, layoutId)
                    : mapper.getDataBinder(null, views, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static synchronized List<DataBinderMapper> mappers(Context context) {
        if (mappers.isEmpty()) {
            // Finds the app's mapper by reflection under the package name and throws
            // IllegalStateException if it is absent; the library's DataBindingUtil creates its
            // generated mapper directly.
            String name = context.getPackageName() + ".DataBinderMapperImpl";
            try {
                add((DataBinderMapper) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No data binding mapper " + name, e);
            }
        }
        return mappers;
    }

    private static void add(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(dependency);
        }
    }
}
