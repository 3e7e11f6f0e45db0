/*
 * Looks up the sent-form screen's content layout, toolbar, PDF web view and its external, sync and
 * sign buttons once, when the binding is built from the inflated root.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welrotix.form.R;

/**
 * Binding of layout activity_synchronized_form_detail (a sent form's PDF): its views by id.
 */
public class ActivitySynchronizedFormDetailBinding extends ViewDataBinding {
    public final ConstraintLayout layoutContent;
    public final Toolbar toolbar;
    public final WebView webviewPdf;
    public final AppCompatButton buttonExternal;
    public final AppCompatButton buttonSync;
    public final AppCompatButton buttonSign;

    public ActivitySynchronizedFormDetailBinding(DataBindingComponent component, View root) {
        super(root);
        // The root itself is the content layout, so this cast throws ClassCastException if the
        // layout's top view is not a ConstraintLayout.
        layoutContent = (ConstraintLayout) root;
        toolbar = root.findViewById(R.id.toolbar);
        webviewPdf = root.findViewById(R.id.webview_pdf);
        buttonExternal = root.findViewById(R.id.button_external);
        buttonSync = root.findViewById(R.id.button_sync);
        buttonSign = root.findViewById(R.id.button_sign);
    }
}
