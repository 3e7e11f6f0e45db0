/*
 * Lets the user draw over a field's watermark image and hands the drawing back to the caller as a
 * PNG file path. A template id and field name come from the launching intent or from saved state,
 * and the field is looked up through TemplateTable. If no field is found, the result is set to
 * cancelled. startScreen reads the intent, finds the views, applies the theme and binds listeners
 * in that order, because each later step uses the views or the field set by an earlier one. Saving
 * writes the bitmap to filePath and returns the field name and path in the result Intent.
 */
package com.welrotix.form.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.welrotix.form.R;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.fields.DrawingView;
import com.welrotix.utilities.SystemUtils;

import app.repository.TemplateTable;

import app.util.FormStorage;
import app.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawActivity_old extends BaseActivity {
	
	/**
	 * Together with fieldName, identifies the field being drawn. Both are put in the instance
	 * state so they survive recreation.
	 */
	private long templateId;
	private Template template;
	private String fieldName;
	private Field field;
	/**
	 * Target PNG path. It is either passed by the caller or created by prepareFilePath, and any
	 * image already at this path is loaded as the starting drawing.
	 */
	private String filePath;
	
	private AppCompatImageView backgroundView;
	private DrawingView drawView;
	private AppCompatButton cancelButton;
	private AppCompatButton operationButton;
	private AppCompatButton saveButton;
	
    // region Methods
	
	// region Overrides
	
	@Override
	public void redirectIfKiosk() {
	}

	@Override
	public void onCreate(Bundle savedState) {
		
		super.onCreate(savedState);
		
		setContentView(R.layout.activity_draw);
		
		checkPermissionsAndStart();
		
		// A non-null saved bundle supplies the template id, field name and file path again, and
		// the field is looked up again from them.
		restoreState(savedState);
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Null or empty paths are not stored, so a restored bundle gives back null for filePath.
		if (filePath != null && !filePath.equals(""))
			savedInstanceState.putString("filePath", filePath);
		
		savedInstanceState.putString("fieldName", fieldName);
		savedInstanceState.putLong("templateId", templateId);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void startScreen() {
		
		readIntent();
		// readIntent calls finish() when the field is missing. Returning here stops findViews and
		// bindListeners from running with a null field.
		if (isFinishing()) {
			return;
		}
		findViews();
		applyTheme();
		bindListeners();
	}
	
	// endregion Overrides
	
	// region Custom
	
	private void prepareFilePath()
	{
        // Gets a new PNG location from FormStorage, makes sure its parent directories exist, and
        // keeps only the path for saveDrawing to write to later.
        File file = FormStorage.Companion.newPngFile();
        file.getParentFile().mkdirs();
        filePath = Uri.fromFile(file).getPath();
	}
	
	// endregion Custom
	
    // region Protected
	
	@SuppressLint("RestrictedApi")
    protected void applyTheme() {
    	
        ImageUtils.colorWithAlphaPercent(context, this.primaryColor, 53);
        int darkPrimaryColor = ImageUtils.darkenColor(context, this.primaryColor);

        // All three buttons share one tint built from the primary color, while the status bar uses
        // a darkened shade of it.
        ColorStateList primaryButtonTint = ImageUtils.createColorStateList(this.primaryColor);

        getWindow().setStatusBarColor(darkPrimaryColor);

        this.cancelButton.setSupportBackgroundTintList(primaryButtonTint);
        this.operationButton.setSupportBackgroundTintList(primaryButtonTint);
        this.saveButton.setSupportBackgroundTintList(primaryButtonTint);
    }

	protected void restoreState(Bundle savedState) {
		
		// Each key is read in its own try block, so a failed read is logged and does not stop the
		// other keys from being read. A missing long key reads as 0.
		if (savedState != null) {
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

		try {
			// The field is loaded only with a template id other than -1 and a non-empty field
			// name. In any other case the result is marked cancelled.
			if (templateId != -1 && (fieldName != null && !fieldName.equals(""))) {
				// getField can return null for an unknown name. That only sets a cancelled result
				// and does not close the screen.
				this.template = TemplateTable.getTemplateById(this.database, this.templateId);
	    		this.field = template.getField(this.fieldName);
	    		if (this.field == null) {
	    			setResult(RESULT_CANCELED);
	    		}
			}
			else {
				setResult(RESULT_CANCELED);
			}
		} 
    	catch (Exception ex) {
    		SystemUtils.Companion.logWarning("Get Field", ex);
		}
	}
	
	protected void findViews() {
		
		this.backgroundView = (AppCompatImageView)findViewById(R.id.image_background);
		this.drawView = (DrawingView)findViewById(R.id.draw_view);
		this.cancelButton = (AppCompatButton)findViewById(R.id.button_cancel);
		this.operationButton = (AppCompatButton)findViewById(R.id.button_operation);
		this.saveButton = (AppCompatButton)findViewById(R.id.button_save);
	}
	
	protected void readIntent() {
		
		Bundle extras = getIntent().getExtras();
		
		try {
        	// One try block covers the whole lookup. Missing extras or a missing template
        	// therefore leave field null, and the check below turns that into a cancelled finish.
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
		
		// A missing field closes the screen with a cancelled result. A temporary drawing file
		// is prepared only when the caller passed no path.
		if (this.field == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (this.filePath == null) {
			prepareFilePath();
		}
	}

    protected void bindListeners() {
    	
    	if (this.filePath != null) {
    		try {
    			// Loads any existing drawing at filePath as the starting bitmap. If the load
    			// fails, the error is logged and drawing starts without it.
    			Bitmap bitmap = ImageUtils.loadBitmapFromPath(this.filePath);
    			this.drawView.setDefaultBitmap(bitmap);
    		} 
    		catch (Exception ex) {
    			SystemUtils.Companion.logException(ex);
    		}
    	}
    	
    	Bitmap watermark = this.field.getWatermark();
    	if (watermark != null) {
	    	this.backgroundView.setImageBitmap(watermark);
	    	
			// Size the drawing area to the watermark once the image view is laid out
			this.backgroundView.post(new Runnable() {
				
				@Override
				public void run() {
					
			    	// Index 0 holds the width and index 1 the height of the watermark as shown in
			    	// the image view. The drawing view is given this size so strokes line up with
			    	// the watermark.
			    	int[] adjustedSize = ImageUtils.getScaledImageSize(backgroundView);
		    		
		    		ViewGroup.LayoutParams params = drawView.getLayoutParams();
		    		params.width = adjustedSize[0];
		    		params.height = adjustedSize[1];
		    		drawView.setLayoutParams(params);
				}
			});
    	}
    	
    	this.cancelButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			finish();
    			setResult(RESULT_CANCELED);
    		}
    	});

    	this.operationButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			// The label names the mode a press would switch to. In draw mode the label is
    			// button_delete, and the press turns erase on and changes the label to
    			// button_draw.
    			boolean erase = drawView.isEraseMode();
    			operationButton.setText(getString(erase ? R.string.button_delete : R.string.button_draw));
    			drawView.setEraseMode(!erase);
    		}
    	});

    	this.saveButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
				saveDrawing();
    		}
    	});
    }
        
    public void saveDrawing() 
    {
    	boolean success = false;
    	// A null bitmap or an IOException leaves success false. The caller then gets result code 6
    	// with an empty Intent, and only RESULT_OK carries fieldName and filePath.
    	Bitmap bitmap = this.drawView.getBitmap();
    	if (bitmap != null) {
    		File file = new File(this.filePath);

    		try {
        	    FileOutputStream out = new FileOutputStream(file);
        	    // PNG is lossless, so the quality value of 100 does not change the output.
        	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	    success = true;
    		} 
    		catch (IOException ex) {

    		}
    	}

	    Intent data = new Intent();

	    int resultCode = success ? RESULT_OK : 6;

	    if (success) {
		    data.putExtra("fieldName", this.fieldName);
		    data.putExtra("filePath", filePath);
	    }

        setResult(resultCode, data);
		
		finish();
    }
    
    // endregion Protected
    
    // endregion Methods
}
