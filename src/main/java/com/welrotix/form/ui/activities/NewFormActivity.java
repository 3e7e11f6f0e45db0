/*
 * Shows a template's name, version, description and preview image and creates a new form from it.
 * The template id comes as an intent extra and is kept in the saved instance state. If no template
 * loads for that id, the activity finishes. On accept, the form is saved to the local database and
 * the detail screen opens for it. A pending push redirect, or kiosk mode, sends the user back to
 * the form list instead.
 */
package com.welrotix.form.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.welrotix.form.R;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.model.User;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.repository.TemplateTable;

import app.util.DateUtils;
import app.util.ImageUtils;

public class NewFormActivity extends BaseActivity {
    /**
     * Loaded from the saved state in onCreate and again from the intent in startScreen.
     * onSaveInstanceState reads its id.
     */
    private Template template;
    // Views
    private AppCompatTextView headerLabel, nameLabel, descriptionLabel, previewLabel;
    private LinearLayout previewLayout;
    private AppCompatImageView previewImage;
    private TextInputLayout formNameLayout;
    private AppCompatEditText formNameText;
    private AppCompatButton cancelButton, acceptButton;

    // region onCreate → lógica → onResume → listeners
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        checkPermissionsAndStart();
        // Runs only when the activity is recreated. If the saved id has no matching template, the
        // activity finishes.
        loadTemplateFromArgs(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A push redirect that is pending on resume takes priority over this screen.
        if (BaseApplication.pushRedirectPending) {
            returnToFormList();
        }
    }

    @Override
    protected void startScreen() {
        // The intent's id is read even after a restore, and the template it loads replaces the
        // restored one.
        loadTemplateFromIntent();
        if (template == null) {
            // When no template loaded, finish() has already been called, so views are never bound
            // and the rest of setup is skipped.
            return;
        }
        bindViews();
        applyTheme();
        showTemplateInfo();
    }

    @SuppressLint("RestrictedApi")
    protected void applyTheme() {
        ImageUtils.darkenColor(context, primaryColor);
        ColorStateList primaryColorStateList = ImageUtils.createColorStateList(primaryColor);
        // Header
        headerLabel.setBackgroundColor(primaryColor);
        // Action buttons
        cancelButton.setSupportBackgroundTintList(primaryColorStateList);
        acceptButton.setSupportBackgroundTintList(primaryColorStateList);
        // Overflow menu
        int whiteColor = ContextCompat.getColor(context, R.color.white);
        ImageUtils.tintOverflowButton(this, whiteColor);
    }

    protected void bindViews() {
        headerLabel = findViewById(R.id.lbl_header);
        nameLabel = findViewById(R.id.lbl_name);
        descriptionLabel = findViewById(R.id.lbl_description);
        previewLabel = findViewById(R.id.lbl_preview);
        previewLayout = findViewById(R.id.layout_preview);
        previewImage = findViewById(R.id.img_preview);
        formNameLayout = findViewById(R.id.til_form_name);
        formNameText = findViewById(R.id.txt_form_name);
        cancelButton = findViewById(R.id.button_cancel);
        acceptButton = findViewById(R.id.button_accept);
    }

    protected void loadTemplateFromArgs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                long templateId = savedInstanceState.getLong("templateId");
                template = TemplateTable.getTemplateById(database, templateId);
            } catch (Exception exception) {
                SystemUtils.Companion.logError(exception);
            }
            if (template == null) {
                finish();
            }
        }
    }

    protected void loadTemplateFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        try {
            long templateId = bundle.getLong("templateId");
            template = TemplateTable.getTemplateById(database, templateId);
        } catch (Exception exception) {
            SystemUtils.Companion.logError(exception);
        }
        if (template == null) {
            finish();
        }
    }

    protected void showTemplateInfo() {
        String name = template.getName();
        String description = template.getDescription();
        Bitmap previewBitmap = template.getBitmapWatermark();
        int version = template.getVersion();
        // Add version to name
        if (version > 1) {
            String versionStr = context.getString(R.string.version, version);
            name += (" " + versionStr);
        }
        // Show template info
        nameLabel.setText(name);
        // An empty description hides its label instead of leaving a blank line.
        if (!description.equals("")) {
            descriptionLabel.setText(description);
        } else {
            descriptionLabel.setVisibility(View.GONE);
        }
        if (previewBitmap != null) {
            // Preservar tamaño estático del layout
            ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
            previewImage.setImageBitmap(previewBitmap);
            // Putting the earlier layout params back keeps the preview at its layout size rather
            // than the bitmap's size.
            previewImage.setLayoutParams(layoutParams);
        } else {
            previewLabel.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
        // Button listeners
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createForm();
            }
        });
    }

    /**
     * An empty name becomes the template name, the user id and a DateUtils timestamp joined by
     * underscores. After a successful save, this screen finishes and the detail screen opens with
     * the id the saved form holds. A failed save keeps the screen open and shows an error.
     */
    private void createForm() {
        final long templateId = template.getId();
        String formName = formNameText.getText().toString().trim();
        if (formName.equals("")) {
            User user = BaseApplication.formEngine.getUser();
            formName = template.getName() + "_" + user.getId() + "_"
                    + DateUtils.getTimestamp();
        }
        // Try to save form in local database
        Form form = new Form(templateId, formName, template.hasMandatorySignFields());
        if (FormTable.saveForm(database, form)) {
            finish();
            finish();
            Intent intent = new Intent(getApplicationContext(), FormDetailActivity.class);
            intent.putExtra("formId", form.getId());
            startActivity(intent);
        } else {
            String message = getString(R.string.error_create_form);
            showMessage(message);
        }
    }

    @Override
    public void redirectIfKiosk() {
        // In kiosk mode this screen is not shown; the user goes back to the form list.
        if (isKioskMode()) {
            returnToFormList();
        }
    }
    // endregion

    // region Save instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; the template is reloaded from the database when the activity is
        // recreated.
        outState.putLong("templateId", template.getId());
        super.onSaveInstanceState(outState);
    }
    // endregion
}
