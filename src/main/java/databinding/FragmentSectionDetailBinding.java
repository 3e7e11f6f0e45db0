/*
 * Holds the views of one form section's layout so callers reach the title, scroll view, form
 * container and loading block through final fields. Each view is looked up once, by id, in the
 * constructor from the root view passed in.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welrotix.form.R;

/**
 * Binding of layout fragment_section_detail (one section of the form screen): its views by id.
 */
public class FragmentSectionDetailBinding extends ViewDataBinding {
    public final LinearLayout headerLayout;
    public final TextView sectionTitle;
    public final ScrollView scrollView;
    public final LinearLayout formContainer;
    public final LinearLayout loadingLayout;
    public final ProgressBar loadingProgress;
    public final TextView loadingText;

    public FragmentSectionDetailBinding(DataBindingComponent component, View root) {
        super(root);
        // Each lookup searches the root's view hierarchy, and an id the hierarchy lacks yields
        // null, so a field can be null if the layout has no such view.
        headerLayout = root.findViewById(R.id.header_layout);
        sectionTitle = root.findViewById(R.id.section_title);
        scrollView = root.findViewById(R.id.scroll_view);
        formContainer = root.findViewById(R.id.form_container);
        loadingLayout = root.findViewById(R.id.loading_layout);
        loadingProgress = root.findViewById(R.id.loading_progress);
        loadingText = root.findViewById(R.id.loading_text);
    }
}
