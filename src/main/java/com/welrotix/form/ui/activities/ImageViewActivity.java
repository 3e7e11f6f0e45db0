/*
 * Shows the image stored at a form field's file path and lets the user either go back or ask for
 * deletion. Going back returns a cancelled result, and deletion returns result code 7 with the
 * field name and path. The form id, template id, field name and path come from the intent or from
 * saved state, and the field is looked up through TemplateTable. Each time the screen resumes,
 * redirectIfKiosk can close it with result 8.
 */
package com.welrotix.form.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.welrotix.form.R;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.fields.TouchImageView;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.repository.TemplateTable;

import app.util.ImageUtils;

public class ImageViewActivity extends BaseActivity {
	
	/**
	 * Besides being saved and restored, formId is matched against
	 * BaseApplication.pushFormIdsToClose to decide whether the screen closes itself.
	 */
	private String formId;
	private long templateId;
	private Template template;
	private String fieldName;
	private Field field;
	private String filePath;

	private TouchImageView imageView;
	private AppCompatButton backButton;
	private AppCompatButton deleteButton;
	
    // region Methods
	
	// region Overrides
	
	@Override
	public void redirectIfKiosk() {
		
		// Closes with result 8 when the form id is listed in BaseApplication.pushFormIdsToClose or kiosk
		// mode is on. pushRedirectPending skips this check.
		if (BaseApplication.pushFormIdsToClose.contains(formId) || isKioskMode() == true) {
			if (BaseApplication.pushRedirectPending == false) {
				setResult(8);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		
		super.onCreate(savedState);
		
		setContentView(R.layout.activity_image_view);
		
		checkPermissionsAndStart();
		
		restoreState(savedState);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs the close check every time the screen returns to the foreground, not just when it
		// is created.
		redirectIfKiosk();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Null or empty paths are skipped, so a restored bundle gives back null for filePath.
		if (filePath != null && !filePath.equals(""))
			savedInstanceState.putString("filePath", filePath);
		savedInstanceState.putString("fieldName", fieldName);
		savedInstanceState.putLong("templateId", templateId);
		savedInstanceState.putString("formId", formId);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void startScreen() {
		
		// readIntent only sets a cancelled result and never calls finish(). The views are
		// therefore still bound and shown when data is missing.
		readIntent();
		findViews();
		applyTheme();
		bindListeners();
	}
	
	// endregion Overrides
	
    // region Protected
	
	@SuppressLint("RestrictedApi")
    protected void applyTheme() {
    	
        int darkPrimaryColor = ImageUtils.darkenColor(context, this.primaryColor);
        ColorStateList primaryButtonTint = ImageUtils.createColorStateList(this.primaryColor);
        getWindow().setStatusBarColor(darkPrimaryColor);
        this.backButton.setSupportBackgroundTintList(primaryButtonTint);
        this.deleteButton.setSupportBackgroundTintList(primaryButtonTint);
    }

	protected void restoreState(Bundle savedState) {
		
		if (savedState != null) {
			try {
	        	this.formId = savedState.getString("formId");
			}
			catch (Exception ex) {
				SystemUtils.Companion.logWarning("Request Form Id", ex);
			}

			try {
	        	this.templateId = savedState.getLong("templateId");
			}
			catch (Exception ex) {
				SystemUtils.Companion.logWarning("Request Template Id", ex);
			}

			try {
	        	this.fieldName = savedState.getString("fieldName");
			}
			catch (Exception ex) {
				SystemUtils.Companion.logWarning("Request Field Name", ex);
			}

			try {
	        	this.filePath = savedState.getString("filePath");
			}
			catch (Exception ex) {
				SystemUtils.Companion.logWarning("Response File Path", ex);
			}
		}

		// All four values must be present, and a templateId of -1 counts as missing. A null field
		// after the lookup only sets a cancelled result.
		if (formId != null && !formId.equals("") && templateId != -1 && (fieldName != null && !fieldName.equals(""))) {
			try {
				this.template = TemplateTable.getTemplateById(this.database, this.templateId);
	    		this.field = template.getField(this.fieldName);
	    		if (this.field == null) {
	    			setResult(RESULT_CANCELED);
	    		}
			} 
	    	catch (Exception ex) {
	    		SystemUtils.Companion.logWarning("Get Field", ex);
			}
		}
		else {
			setResult(RESULT_CANCELED);
		}
	}
	
	protected void findViews() {
		
		this.imageView = (TouchImageView)findViewById(R.id.image_file);
		this.backButton = (AppCompatButton)findViewById(R.id.button_back);
		this.deleteButton = (AppCompatButton)findViewById(R.id.button_delete);
	}
	
	protected void readIntent() {
		
		Bundle extras = getIntent().getExtras();
		
		// One try block covers every step, so a failure stops the steps after it. For example, a
		// null template leaves field null.
		try {
        	this.formId = extras.getString("formId");
        	this.templateId = extras.getLong("templateId");
        	this.fieldName = extras.getString("fieldName");
        	this.template = TemplateTable.getTemplateById(this.database, this.templateId);
        	this.field = this.template.getField(this.fieldName);
		} 
    	catch (Exception ex) {
			SystemUtils.Companion.logException(ex);
		}
		
		try {
        	this.filePath = extras.getString("filePath");
		} 
    	catch (Exception ex) {
			SystemUtils.Companion.logException(ex);
		}
		
		// The screen stays open after this. A later button press replaces this result with its
		// own.
		if (this.formId == null || this.formId.equals("") || this.field == null || this.filePath == null) {
			setResult(RESULT_CANCELED);
		}
	}

    protected void bindListeners() {
    	
    	// The image is loaded once, when the listeners are bound, straight from filePath.
    	Drawable drawable = ImageUtils.loadDrawableFromPath(context, this.filePath);
    	this.imageView.setImageDrawable(drawable);
    	
    	this.backButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			setResult(RESULT_CANCELED);
    			finish();
    		}
    	});

    	this.deleteButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    		    // Result code 7 reports the deletion request together with the field name and
    		    // path. No file is removed on this screen.
    		    Intent data = new Intent();
    		    data.putExtra("fieldName", fieldName);
    		    data.putExtra("filePath", filePath);
                setResult(7, data);
                
				finish();
    		}
    	});
    }
        
    // endregion Protected
    
    // endregion Methods
}
