/*
 * Maps layout resource ids to generated binding classes for data binding. A static table turns
 * each of three layouts into a local id from 1 to 3. getDataBinder checks the root view's tag
 * before building the matching binding, and layouts not in the table return null.
 * collectDependencies lists one further mapper from the data binding base adapters library.
 */
package com.welrotix.form;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityFormDetailBinding;
import databinding.ActivitySynchronizedFormDetailBinding;
import databinding.FragmentSectionDetailBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_ACTIVITYFORMDETAIL = 1;

    private static final int LAYOUT_ACTIVITYSYNCHRONIZEDFORMDETAIL = 2;

    private static final int LAYOUT_FRAGMENTSECTIONDETAIL = 3;

    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
     * mean the layout is not one of these.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_form_detail, LAYOUT_ACTIVITYFORMDETAIL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_synchronized_form_detail, LAYOUT_ACTIVITYSYNCHRONIZEDFORMDETAIL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_section_detail, LAYOUT_FRAGMENTSECTIONDETAIL);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For a layout id not put in the static block, get returns 0 and the method falls through
        // to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A view with no tag is an error here rather than a miss, because this mapper already
            // knows the layout id.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case  LAYOUT_ACTIVITYFORMDETAIL: {
                    // The tag must be exactly the layout path with the suffix _0. For example, a
                    // view tagged layout/activity_form_detail_1 gets an IllegalArgumentException.
                    if ("layout/activity_form_detail_0".equals(tag)) {
                        return new ActivityFormDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_form_detail is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSYNCHRONIZEDFORMDETAIL: {
                    if ("layout/activity_synchronized_form_detail_0".equals(tag)) {
                        return new ActivitySynchronizedFormDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_synchronized_form_detail is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSECTIONDETAIL: {
                    if ("layout/fragment_section_detail_0".equals(tag)) {
                        return new FragmentSectionDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_section_detail is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays return null before the lookup; otherwise only the first view's tag
        // is checked.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // This switch has no cases, so a known layout with a tagged first view still returns
            // null.
            switch (localizedLayoutId) {
            }
        }
        return null;
    }
}
