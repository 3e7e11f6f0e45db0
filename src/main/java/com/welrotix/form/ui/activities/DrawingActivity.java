/*
 * Shows a canvas where the user draws over a form field's watermark image, and returns the drawing
 * to the caller as a PNG file path. startScreen reads the form id, template id, field name and an
 * optional file path from the intent. It then finds the views, tints them with the primary colour
 * and sets up the canvas and listeners, in that order, because setupCanvas needs both the views
 * and the field. The colour buttons, size seek bar and erase button push stroke settings into the
 * DrawingView and into the DrawingInfoView preview, and all of them share selectedIndex and
 * strokeWidth. Saving writes the canvas bitmap to a new file and returns fieldName and filePath in
 * the result intent, while onSaveInstanceState and restoreState carry the ids and path across
 * recreation.
 */
package com.welrotix.form.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.welrotix.form.R;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.fields.DrawingInfoView;
import com.welrotix.form.ui.fields.DrawingView;
import com.welrotix.utilities.SystemUtils;

import app.repository.TemplateTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.BitmapUtils;
import app.util.FormStorage;
import app.util.ImageUtils;

public class DrawingActivity extends BaseActivity {

    /**
     * Together with templateId and fieldName, this identifies the template field being drawn; all
     * three come from the intent extras and are also kept in the saved instance state.
     */
    private String formId;
    private long templateId;
    private String fieldName;
    /**
     * Path of the PNG for this drawing. When the caller supplies it, setupCanvas loads it as the
     * starting bitmap; otherwise prepareFilePath fills it in. saveDrawing replaces it with a new
     * path before writing.
     */
    private String filePath;

    private Template template;
    private Field field;

    private TextView sizeText;
    private AppCompatSeekBar sizeSeekBar;
    private AppCompatImageView eraseButton;
    private AppCompatImageView blackButton, greyButton, yellowButton, orangeButton,
            redButton, pinkButton, purpleButton, blueButton, greenButton;
    /**
     * Built in findViews in the same order as colorResIds and the index constants, so one index
     * picks both the button to highlight and the colour to draw with.
     */
    private AppCompatImageView[] colorButtons;

    private AppCompatImageView backgroundImage;
    private DrawingView drawView;

    private DrawingInfoView drawingInfoView;

    private AppCompatButton cancelButton;
    private AppCompatButton cleanButton;
    private AppCompatButton saveButton;

    /**
     * Colour resources indexed by blackIndex through greenIndex; the order must stay in step with
     * colorButtons.
     */
    private int[] colorResIds = {
            R.color.md_black,
            R.color.md_grey,
            R.color.md_yellow,
            R.color.md_orange,
            R.color.md_red,
            R.color.md_pink,
            R.color.md_purple,
            R.color.md_blue,
            R.color.md_green
    };

    /**
     * The seek bar reports progress from zero, so stroke width is progress plus this minimum. The
     * starting width of 20 therefore puts the seek bar at progress 10.
     */
    private int defaultMinSize = 10;
    private int strokeWidth = 20;
    private static int blackIndex = 0;
    private static int greyIndex = 1;
    private static int yellowIndex = 2;
    private static int orangeIndex = 3;
    private static int redIndex = 4;
    private static int pinkIndex = 5;
    private static int purpleIndex = 6;
    private static int blueIndex = 7;
    private static int greenIndex = 8;
    /**
     * The colour button that currently shows the highlighted background; it starts on black,
     * matching the highlight set in setupCanvas.
     */
    private int selectedIndex = blackIndex;

    /**
     * Asks FormStorage for a new PNG file, creates its parent directories so a later
     * FileOutputStream can open it, and stores the path component of its file Uri.
     */
    private void prepareFilePath() {
        File file = FormStorage.Companion.newPngFile();
        file.getParentFile().mkdirs();
        filePath = Uri.fromFile(file).getPath();
    }

    private void setListeners() {

        // Attached only after setupCanvas has set the initial progress, so the initial width,
        // label and preview are set directly there rather than through this callback.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 gives a stroke width of 35.
                setStrokeSize(progress + defaultMinSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // This only switches erase mode on; selecting any colour switches it off again through
        // selectColor.
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEraseMode(true);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(blackIndex);
            }
        });

        greyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(greyIndex);
            }
        });

        yellowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(yellowIndex);
            }
        });

        orangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(orangeIndex);
            }
        });

        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(redIndex);
            }
        });

        pinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(pinkIndex);
            }
        });

        purpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(purpleIndex);
            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(blueIndex);
            }
        });

        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(greenIndex);
            }
        });

        // Asks whether to save before leaving. Yes goes through saveDrawing, which sets the result
        // and finishes. No closes the screen with a cancelled result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                builder.setMessage(getString(R.string.ask_for_save_and_exit))
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveDrawing();
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                setResult(RESULT_CANCELED);
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wipes the canvas only; filePath and the screen's result are left as they are.
                drawView.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDrawing();
            }
        });

    }

    /**
     * Creates both highlight drawables on every call. Turning erase on hides the stroke preview,
     * highlights the erase button, removes the highlight from the current colour and locks the
     * size seek bar. Turning it off restores the preview and the seek bar but leaves the colour
     * highlight to selectColor.
     */
    private void updateEraseMode(boolean isErase) {

        Drawable backgroundOff = ImageUtils.getDrawableCompat(context,R.drawable.check_background_off);
        Drawable backgroundOn = ImageUtils.getDrawableCompat(context,R.drawable.check_background_on);

        if (isErase) {
            drawingInfoView.setVisibility(View.INVISIBLE);
            eraseButton.setBackgroundDrawable(backgroundOn);
            // selectedIndex is left unchanged, so a later selectColor call still clears the right
            // button.
            colorButtons[selectedIndex].setBackgroundDrawable(backgroundOff);
            sizeSeekBar.setEnabled(false);
        } else {
            drawingInfoView.setVisibility(View.VISIBLE);
            eraseButton.setBackgroundDrawable(backgroundOff);
            sizeSeekBar.setEnabled(true);
        }

        drawView.setEraseMode(isErase);

    }

    /**
     * Clears the old button's highlight before updating selectedIndex; reversing these steps would
     * leave the old colour highlighted. It then leaves erase mode and applies the new colour to
     * both the canvas and the preview.
     */
    private void selectColor(int index) {

        colorButtons[selectedIndex].setBackgroundDrawable(ImageUtils.getDrawableCompat(context,R.drawable.check_background_off));
        selectedIndex = index;

        updateEraseMode(false);

        int strokeColor = ContextCompat.getColor(context, colorResIds[index]);
        drawView.setStrokeColor(strokeColor);
        // Reapplies the width last chosen on the seek bar together with the new colour.
        drawView.setStrokeWidth(strokeWidth);
        colorButtons[index].setBackgroundDrawable(ImageUtils.getDrawableCompat(context,R.drawable.check_background_on));
        drawingInfoView.setStrokeColor(strokeColor);

    }

    /**
     * Keeps the strokeWidth field, the canvas, the preview and the size label in step, so
     * selectColor can later reuse the same width.
     */
    private void setStrokeSize(int newSize) {
        strokeWidth = newSize;
        drawView.setStrokeWidth(newSize);
        drawingInfoView.setStrokeWidth(newSize);
        sizeText.setText(Integer.toString(newSize));
    }

    /**
     * If readIntentExtras has already called finish, the return avoids finding views and setting
     * up the canvas, since setupCanvas reads the field's watermark.
     */
    @Override
    protected void startScreen() {
        readIntentExtras();
        if (isFinishing()) {
            return;
        }
        findViews();
        applyTheme();
        setupCanvas();
    }

    /**
     * Uses the inherited primaryColor: a darkened version for the status bar and a colour state
     * list to tint the three bottom buttons.
     */
    protected void applyTheme() {

        int primaryDark = ImageUtils.darkenColor(context,primaryColor);
        ColorStateList primaryColors = ImageUtils.createColorStateList(primaryColor);

        Window window = getWindow();
        window.setStatusBarColor(primaryDark);

        cancelButton.setSupportBackgroundTintList(primaryColors);
        cleanButton.setSupportBackgroundTintList(primaryColors);
        saveButton.setSupportBackgroundTintList(primaryColors);

    }

    /**
     * Called from onCreate after checkPermissionsAndStart. Each key is read in its own try, so one
     * failed read does not skip the rest, and nothing is overwritten when there is no saved
     * bundle.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                formId = savedInstanceState.getString("formId");
            } catch (Exception e) {
                SystemUtils.Companion.warn("Request Form Id", e);
            }
            try {
                templateId = savedInstanceState.getLong("templateId");
            } catch (Exception e) {
                SystemUtils.Companion.warn("Request Template Id", e);
            }
            try {
                fieldName = savedInstanceState.getString("fieldName");
            } catch (Exception e) {
                SystemUtils.Companion.warn("Request Field Name", e);
            }
            try {
                filePath = savedInstanceState.getString("filePath");
            } catch (Exception e) {
                SystemUtils.Companion.warn("Response File Path", e);
            }
        }

        // An empty formId or fieldName, or a templateId of -1, only sets a cancelled result here.
        if (formId == null || formId.equals("") || templateId == -1 || fieldName == null || fieldName.equals("")) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            try {
                // If the lookup throws, only a warning is logged and template and field keep their
                // earlier values.
                template = TemplateTable.getTemplateById(database, templateId);
                field = template.getField(fieldName);
                if (field == null) {
                    setResult(Activity.RESULT_CANCELED);
                }
            } catch (Exception e) {
                SystemUtils.Companion.warn("Get Field", e);
            }
        }

    }

    /**
     * The casts assume the view types declared in activity_draw_test; the colorButtons array is
     * filled in index order.
     */
    protected void findViews() {

        sizeText = (TextView) findViewById(R.id.text_size);

        // Size
        sizeSeekBar = (AppCompatSeekBar) findViewById(R.id.seekbar_size);

        // Erase
        eraseButton = (AppCompatImageView) findViewById(R.id.button_erase);

        // Color
        blackButton = (AppCompatImageView) findViewById(R.id.button_black);
        greyButton = (AppCompatImageView) findViewById(R.id.button_grey);
        yellowButton = (AppCompatImageView) findViewById(R.id.button_yellow);
        orangeButton = (AppCompatImageView) findViewById(R.id.button_orange);
        redButton = (AppCompatImageView) findViewById(R.id.button_red);
        pinkButton = (AppCompatImageView) findViewById(R.id.button_pink);
        purpleButton = (AppCompatImageView) findViewById(R.id.button_purple);
        blueButton = (AppCompatImageView) findViewById(R.id.button_blue);
        greenButton = (AppCompatImageView) findViewById(R.id.button_green);
        colorButtons = new AppCompatImageView[] {
                blackButton,
                greyButton,
                yellowButton,
                orangeButton,
                redButton,
                pinkButton,
                purpleButton,
                blueButton,
                greenButton };

        drawingInfoView = (DrawingInfoView) findViewById(R.id.info_view);

        // Canvas
        backgroundImage = (AppCompatImageView) findViewById(R.id.image_background);
        drawView = (DrawingView) findViewById(R.id.draw_view);

        // Canvas Buttons
        cancelButton = (AppCompatButton) findViewById(R.id.button_cancel);
        cleanButton = (AppCompatButton) findViewById(R.id.button_clean);
        saveButton = (AppCompatButton) findViewById(R.id.button_save);


    }

    /**
     * The first try stops at the first failure, such as a missing template, and logs it. filePath
     * is read in a separate try so that a failed lookup does not also lose the path the caller
     * passed.
     */
    protected void readIntentExtras() {

        Bundle extras = this.getIntent().getExtras();
        try {
            formId = extras.getString("formId");
            templateId = extras.getLong("templateId");
            fieldName = extras.getString("fieldName");
            template = TemplateTable.getTemplateById(database, templateId);
            field = template.getField(fieldName);
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }
        try {
            filePath = extras.getString("filePath");
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }

        // Without a form id or field the screen closes cancelled. Without a filePath extra, a new
        // file path is prepared. A given path is loaded as the starting bitmap in setupCanvas.
        if (formId == null || formId.equals("") || field == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (filePath == null) {
            prepareFilePath();
        }

    }

    /**
     * Overrides the base hook with no action, so this screen performs no kiosk redirect.
     */
    @Override
    public void redirectIfKiosk() {
        // Not need Redirect;
    }

    /**
     * Sets the seek bar, label and preview from strokeWidth (20 − 10 gives progress 10) and
     * highlights black to match selectedIndex. If loading the existing bitmap fails, the error is
     * logged and the canvas stays blank.
     */
    protected void setupCanvas() {

        sizeSeekBar.setProgress(strokeWidth - defaultMinSize);
        sizeText.setText(Integer.toString(strokeWidth));
        drawingInfoView.setStrokeWidth(strokeWidth);

        blackButton.setBackgroundDrawable(ImageUtils.getDrawableCompat(context,R.drawable.check_background_on));

        if (filePath != null) {
            try {
                Bitmap bitmap = ImageUtils.loadBitmapFromPath(filePath);
                drawView.setDefaultBitmap(bitmap);
            } catch (Exception e) {
                SystemUtils.Companion.logException(e);
            }
        }

        final View dummyView = findViewById(R.id.dummy_view);
        Bitmap watermark = field.getWatermark();
        // Dividing the dimension in pixels by the density gives the border in dp. For example, 4
        // px at density 2 gives 2, which dpToPx turns back into pixels, and the result is doubled
        // to cover a border on each side.
        float borderWidth = this.getResources().getDimension(R.dimen.border_width) / this.getResources().getDisplayMetrics().density;
        final int padding = (int) BitmapUtils.dpToPx((int) borderWidth, context) * 2;

        if (watermark != null) {
            backgroundImage.setImageBitmap(watermark);
            // Posted so the code runs after layout, when the scaled watermark size is known. The
            // canvas is sized to the image minus the padding, and the dummy view to the full
            // image. Without a watermark, both keep their layout sizes.
            backgroundImage.post(new Runnable() {
                public void run() {
                    int[] backgroundSize = ImageUtils.getScaledImageSize(backgroundImage);
                    ViewGroup.LayoutParams drawLayoutParams = drawView.getLayoutParams();
                    drawLayoutParams.width = backgroundSize[0] - padding;
                    drawLayoutParams.height = backgroundSize[1] - padding;
                    drawView.setLayoutParams(drawLayoutParams);
                    ViewGroup.LayoutParams dummyLayoutParams = dummyView.getLayoutParams();
                    dummyLayoutParams.width = backgroundSize[0];
                    dummyLayoutParams.height = backgroundSize[1];
                    dummyView.setLayoutParams(dummyLayoutParams);
                }
            });
        }

        setListeners();

    }

    // Save
    public void saveDrawing() {

        // Every save gets a fresh path from newPngFile, so a file passed in through the extras
        // is only read, never overwritten.
        prepareFilePath();
        // Stays true unless compress finishes, so both a skipped write and a failed write end up
        // in the error branch.
        boolean error = true;
        boolean isEmpty = drawView.isEmpty();
        Bitmap bitmap = drawView.getBitmap();

        // Nothing is written when the bitmap is null or the canvas is empty. In the empty case the
        // result becomes 7.
        if (bitmap != null && !isEmpty) {

            File file = new File(filePath);
            FileOutputStream out;

            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                error = false;
            } catch (IOException ignored) {
                //do nothing
            }

        }

        // fieldName and filePath are returned even on error, so on an error result the caller gets
        // a path with no newly written file.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("fieldName", fieldName);
        returnIntent.putExtra("filePath", filePath);

        int result = Activity.RESULT_OK;
        if (error) {
            // 7: nothing was drawn, 6: the drawing could not be written
            result = isEmpty ? 7 : 6;
        }

        setResult(result, returnIntent);
        finish();

    }

    /**
     * checkPermissionsAndStart runs before restoreState, so any saved values are applied after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_test);
        checkPermissionsAndStart();
        restoreState(savedInstanceState);
    }

    /**
     * filePath is stored only when it is non-empty, while the ids and field name are always
     * stored. On restore, a missing filePath key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (filePath != null && !filePath.equals("")) {
            savedInstanceState.putString("filePath", filePath);
        }
        savedInstanceState.putString("fieldName", fieldName);
        savedInstanceState.putLong("templateId", templateId);
        savedInstanceState.putString("formId", formId);
        super.onSaveInstanceState(savedInstanceState);
    }

}
