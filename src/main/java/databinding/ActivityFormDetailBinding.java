/*
 * Looks up the form screen's toolbar, section pager, page dots and its delete, save and send
 * buttons once, when the binding is built from the inflated root, and keeps them in final fields
 * for the activity to use.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welrotix.form.R;
import com.welrotix.form.ui.fields.SectionViewPager;

/**
 * Binding of layout activity_form_detail (the form screen): its views by id.
 */
public class ActivityFormDetailBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final SectionViewPager viewPager;
    public final LinearLayout dotsLayout;
    public final AppCompatButton deleteButton;
    public final AppCompatButton saveButton;
    public final AppCompatButton sendButton;

    /**
     * findViewById searches root and its descendants, so a field is null if the inflated layout
     * lacks its id; no field changes after construction.
     */
    public ActivityFormDetailBinding(DataBindingComponent component, View root) {
        super(root);
        toolbar = root.findViewById(R.id.toolbar);
        viewPager = root.findViewById(R.id.view_pager);
        dotsLayout = root.findViewById(R.id.dots_layout);
        deleteButton = root.findViewById(R.id.delete_button);
        saveButton = root.findViewById(R.id.save_button);
        sendButton = root.findViewById(R.id.send_button);
    }
}
