/*
 * Opens a drawing canvas for one form field and saves the drawing as a PNG whose path goes back to
 * the caller. readIntentExtras loads formId, templateId and fieldName, looks up the Template and
 * its Field in the database, and also takes an optional existing drawing (filePath) and background
 * image (backgroundPath); without a formId or field the screen finishes cancelled. When it
 * continues, setupCanvas seeds the stroke width, loads an earlier drawing or background, sizes the
 * canvas to the background and only then binds listeners. The colour buttons, erase button and
 * size slider share selectedColorIndex and strokeWidth and push them to both DrawingView and
 * DrawingInfoView. saveAndExit writes a new PNG and finishes with result code RESULT_OK, 6 or 7.
 */
package com.welrotix.form.ui.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.repository.TemplateTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.BitmapUtils;
import app.util.FormStorage;
import app.util.ImageUtils;

public class DrawActivity extends BaseActivity {
    /**
     * Each index is a position in both colorResIds and colorButtons, so the two arrays must keep
     * the same colour order.
     */
    private static int BLACK_INDEX = 0;
    private static int GREY_INDEX = 1;
    private static int YELLOW_INDEX = 2;
    private static int ORANGE_INDEX = 3;
    private static int RED_INDEX = 4;
    private static int PINK_INDEX = 5;
    private static int PURPLE_INDEX = 6;
    private static int BLUE_INDEX = 7;
    private static int GREEN_INDEX = 8;

    private int[] colorResIds = {
            R.color.md_black, R.color.md_grey, R.color.md_yellow,
            R.color.md_orange, R.color.md_red, R.color.md_pink,
            R.color.md_purple, R.color.md_blue, R.color.md_green
    };

    private String formId;
    /**
     * Stays 0 when absent from a Bundle, because getLong returns 0 for a missing key; restoreState
     * treats only -1 as missing.
     */
    private long templateId;
    private Template template;

    private String fieldName;
    private Field field;
    private String filePath;
    /**
     * Image shown behind the canvas in place of the field watermark; it also seeds the canvas when
     * there is no filePath.
     */
    private String backgroundPath;

    /**
     * The slider stores strokeWidth minus 10, so this default of 20 appears as slider progress 10.
     */
    private int strokeWidth = 20;
    /**
     * Marks the highlighted colour button; erase mode keeps the value, so the next selectColor can
     * switch that highlight off.
     */
    private int selectedColorIndex = BLACK_INDEX;

    private TextView sizeText;
    private AppCompatSeekBar sizeSeekBar;

    private AppCompatImageView eraseButton;
    private AppCompatImageView blackButton;
    private AppCompatImageView greyButton;
    private AppCompatImageView yellowButton;
    private AppCompatImageView orangeButton;
    private AppCompatImageView redButton;
    private AppCompatImageView pinkButton;
    private AppCompatImageView purpleButton;
    private AppCompatImageView blueButton;
    private AppCompatImageView greenButton;
    private AppCompatImageView[] colorButtons;

    private DrawingInfoView infoView;
    private AppCompatImageView backgroundImage;
    private DrawingView drawView;

    private AppCompatButton cancelButton;
    private AppCompatButton cleanButton;
    private AppCompatButton saveButton;

    /**
     * A new PNG path is made on each call, so saveAndExit never overwrites the file whose path
     * arrived in the intent.
     */
    private void prepareOutputFile() {
        File photoFile = FormStorage.Companion.newPngFile();
        photoFile.getParentFile().mkdirs();
        filePath = Uri.fromFile(photoFile).getPath();
    }

    private void bindListeners() {
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider progress 0 gives width 10, and progress 15 gives width 25.
                setStrokeWidth(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eraseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Erase mode ends only when a colour is picked, because selectColor is the only
                // caller that passes false.
                setEraseMode(true);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(BLACK_INDEX);
            }
        });
        greyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(GREY_INDEX);
            }
        });
        yellowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(YELLOW_INDEX);
            }
        });
        orangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(ORANGE_INDEX);
            }
        });
        redButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(RED_INDEX);
            }
        });
        pinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(PINK_INDEX);
            }
        });
        purpleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(PURPLE_INDEX);
            }
        });
        blueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(BLUE_INDEX);
            }
        });
        greenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectColor(GREEN_INDEX);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Yes saves the drawing the same way the save button does, and No finishes without
                // writing a file.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                builder.setMessage(getString(R.string.ask_for_save_and_exit))
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveAndExit();
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                setResult(RESULT_CANCELED);
                            }
                        });

                builder.create();
                builder.show();
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empties the canvas; saveAndExit then sees it as empty and returns code 7.
                drawView.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndExit();
            }
        });
    }

    /**
     * Entering erase mode hides the stroke preview, highlights the erase button, removes the
     * colour highlight and locks the slider. Leaving it restores the preview and slider but does
     * not re-highlight a colour, which is left to selectColor.
     */
    private void setEraseMode(boolean mode) {
        Drawable offBackground = ImageUtils.getDrawableCompat(context, R.drawable.check_background_off);
        Drawable onBackground = ImageUtils.getDrawableCompat(context, R.drawable.check_background_on);

        if (mode) {
            infoView.setVisibility(View.INVISIBLE);

            eraseButton.setBackgroundDrawable(onBackground);
            colorButtons[selectedColorIndex].setBackgroundDrawable(offBackground);

            sizeSeekBar.setEnabled(false);
        } else {
            infoView.setVisibility(View.VISIBLE);

            eraseButton.setBackgroundDrawable(offBackground);
            sizeSeekBar.setEnabled(true);
        }

        drawView.setEraseMode(mode);
    }

    /**
     * Removes the highlight from the old colour, switches erase mode off, and then applies the new
     * colour together with the current width to the canvas, highlight and preview. For example,
     * selectColor(RED_INDEX) loads R.color.md_red and highlights colorButtons[4].
     */
    private void selectColor(int colorIndex) {
        Drawable colorOffBackground = ImageUtils.getDrawableCompat(context, R.drawable.check_background_off);
        Drawable colorOnBackground = ImageUtils.getDrawableCompat(context, R.drawable.check_background_on);
        colorButtons[selectedColorIndex].setBackgroundDrawable(colorOffBackground);

        selectedColorIndex = colorIndex;
        setEraseMode(false);

        int strokeColor = ContextCompat.getColor(context, colorResIds[colorIndex]);
        drawView.setStrokeColor(strokeColor);
        drawView.setStrokeWidth(strokeWidth);
        colorButtons[colorIndex].setBackgroundDrawable(colorOnBackground);

        infoView.setStrokeColor(strokeColor);
    }

    /**
     * Keeps the canvas, the preview and the size label on the same value; it is reached from the
     * slider listener.
     */
    private void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        drawView.setStrokeWidth(strokeWidth);
        infoView.setStrokeWidth(strokeWidth);
        sizeText.setText(Integer.toString(strokeWidth));
    }

    @Override
    protected void startScreen() {
        readIntentExtras();
        // readIntentExtras finishes the screen when formId or field is missing; returning here
        // keeps setupCanvas from reading the watermark of a null field.
        if (isFinishing()) {
            return;
        }
        bindViews();
        applyTheme();
        setupCanvas();
    }

    @SuppressLint("RestrictedApi")
    protected void applyTheme() {
        int statusBarColor = ImageUtils.darkenColor(context, primaryColor);
        // The darkened primaryColor colours the status bar, and a colour state list built from
        // primaryColor tints the three action buttons.
        ColorStateList tintList = ImageUtils.createColorStateList(primaryColor);

        getWindow().setStatusBarColor(statusBarColor);

        cancelButton.setSupportBackgroundTintList(tintList);
        cleanButton.setSupportBackgroundTintList(tintList);
        saveButton.setSupportBackgroundTintList(tintList);
    }

    /**
     * Each saved value is read in its own try block, so one failure does not block the others. The
     * template and field are then looked up again by templateId and fieldName, and a missing field
     * only records RESULT_CANCELED without finishing.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                this.formId = savedInstanceState.getString("formId");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Request Form Id", e);
            }

            try {
                this.templateId = savedInstanceState.getLong("templateId");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Request Template Id", e);
            }

            try {
                this.fieldName = savedInstanceState.getString("fieldName");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Request Field Name", e);
            }

            try {
                this.filePath = savedInstanceState.getString("filePath");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Response File Path", e);
            }

            try {
                this.backgroundPath = savedInstanceState.getString("backgroundPath");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Response Background Path", e);
            }
        }

        if (formId == null || formId.equals("") || templateId == -1 || fieldName == null || fieldName.equals("")) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                template = TemplateTable.getTemplateById(database, templateId);
                field = template.getField(fieldName);
                if (field == null) {
                    setResult(RESULT_CANCELED);
                }
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Get Field", e);
            }
        }
    }

    protected void bindViews() {
        sizeText = (TextView) findViewById(R.id.text_size);
        sizeSeekBar = (AppCompatSeekBar) findViewById(R.id.seekbar_size);

        eraseButton = (AppCompatImageView) findViewById(R.id.button_erase);
        blackButton = (AppCompatImageView) findViewById(R.id.button_black);
        greyButton = (AppCompatImageView) findViewById(R.id.button_grey);
        yellowButton = (AppCompatImageView) findViewById(R.id.button_yellow);
        orangeButton = (AppCompatImageView) findViewById(R.id.button_orange);
        redButton = (AppCompatImageView) findViewById(R.id.button_red);
        pinkButton = (AppCompatImageView) findViewById(R.id.button_pink);
        purpleButton = (AppCompatImageView) findViewById(R.id.button_purple);
        blueButton = (AppCompatImageView) findViewById(R.id.button_blue);
        greenButton = (AppCompatImageView) findViewById(R.id.button_green);
        colorButtons = new AppCompatImageView[]{blackButton, greyButton, yellowButton, orangeButton, redButton, pinkButton, purpleButton, blueButton, greenButton};

        infoView = (DrawingInfoView) findViewById(R.id.info_view);
        backgroundImage = (AppCompatImageView) findViewById(R.id.image_background);
        drawView = (DrawingView) findViewById(R.id.draw_view);

        cancelButton = (AppCompatButton) findViewById(R.id.button_cancel);
        cleanButton = (AppCompatButton) findViewById(R.id.button_clean);
        saveButton = (AppCompatButton) findViewById(R.id.button_save);
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        // All five steps share one try block, so a failure at any step leaves the later values
        // unset. For example, a failed template lookup leaves field null, which leads to cancel
        // and finish below.
        try {
            this.formId = extras.getString("formId");
            this.templateId = extras.getLong("templateId");
            this.fieldName = extras.getString("fieldName");
            this.template = TemplateTable.getTemplateById(database, templateId);
            this.field = template.getField(fieldName);
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        try {
            this.filePath = extras.getString("filePath");
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        try {
            this.backgroundPath = extras.getString("backgroundPath");
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        if (formId == null || formId.equals("") || field == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // A filePath supplied by the caller is kept as the drawing to reopen, and a fresh PNG
            // path is prepared only when none was given.
            if (this.filePath == null) {
                prepareOutputFile();
            }
        }
    }

    /**
     * Slider, label and preview start from strokeWidth, and black starts out highlighted.
     */
    protected void setupCanvas() {
        sizeSeekBar.setProgress(strokeWidth - 10);
        sizeText.setText(Integer.toString(strokeWidth));
        infoView.setStrokeWidth(strokeWidth);

        blackButton.setBackgroundDrawable(ImageUtils.getDrawableCompat(context, R.drawable.check_background_on));

        // The field watermark is the default background, and a non-empty backgroundPath replaces
        // it.
        Bitmap backgroundBitmap = field.getWatermark();

        if (backgroundPath != null && !backgroundPath.equals("")) {
            backgroundBitmap = ImageUtils.loadBitmapFromPath(backgroundPath);

            if (filePath == null) {
                drawView.setDefaultBitmap(backgroundBitmap);
            }
        }

        // A bitmap that loads from filePath becomes the starting canvas content, and a null result
        // is skipped.
        if (filePath != null) {
            try {
                Bitmap bitmap = ImageUtils.loadBitmapFromPath(filePath);
                if (bitmap != null) {
                    drawView.setDefaultBitmap(bitmap);
                }
            } catch (Exception e) {
                SystemUtils.Companion.logThrowable(e);
            }
        }

        // The dimension is turned from pixels back to dp, truncated to an int, and then run
        // through dpToPx and doubled for both sides. For example, 7.5 px at density 3 gives 2.5,
        // which truncates to 2 dp.
        int borderWidth = (int) (getResources().getDimension(R.dimen.border_width) / getResources().getDisplayMetrics().density);
        final int padding = (int) BitmapUtils.dpToPx(borderWidth, context) * 2;

        if (backgroundBitmap != null) {
            backgroundImage.setImageBitmap(backgroundBitmap);
            // Posting waits until the image view has been laid out, so its scaled size can be
            // measured. The canvas then takes that size minus the padding: a 600 by 400 image with
            // padding 6 gives a 594 by 394 canvas.
            backgroundImage.post(new Runnable() {
                @Override
                public void run() {
                    int[] backgroundSize = ImageUtils.getScaledImageSize(backgroundImage);
                    ViewGroup.LayoutParams params = drawView.getLayoutParams();

                    params.width = backgroundSize[0] - padding;
                    params.height = backgroundSize[1] - padding;

                    drawView.setLayoutParams(params);
                }
            });
        }

        // Listeners are attached last, so the setProgress call above does not trigger
        // onProgressChanged and setStrokeWidth.
        bindListeners();
    }

    /**
     * An empty canvas is not written. The result always carries fieldName and the new filePath,
     * even when no file was written.
     */
    public void saveAndExit() {
        prepareOutputFile();

        boolean empty = drawView.isEmpty();
        Bitmap bitmap = drawView.getBitmap();
        boolean successful = false;

        if (bitmap != null && !empty) {
            File photoFile = new File(filePath);

            try {
                FileOutputStream streamFile = new FileOutputStream(photoFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, streamFile);
                successful = true;
            } catch (IOException e) {
            }
        }

        int resultCode;
        Intent resultData = new Intent();

        resultData.putExtra("fieldName", fieldName);
        resultData.putExtra("filePath", filePath);

        if (successful) {
            resultCode = RESULT_OK;
        } else {
            if (!empty) {
                resultCode = 6;
            } else {
                resultCode = 7;
            }
        }

        setResult(resultCode, resultData);
        finish();
    }

    @Override
    public void redirectIfKiosk() {
        // When kiosk mode applies, the activity finishes with result code 8, except while pushRedirectPending is set.
        if (BaseApplication.pushFormIdsToClose.contains(formId) || isKioskMode()) {
            if (!BaseApplication.pushRedirectPending) {
                setResult(8);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_test);
        checkPermissionsAndStart();

        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        redirectIfKiosk();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Paths are stored only when non-empty, while templateId, fieldName and formId are always
        // stored so restoreState can run the lookup again.
        if (filePath != null && !filePath.equals("")) {
            outState.putString("filePath", filePath);
        }
        if (backgroundPath != null && !backgroundPath.equals("")) {
            outState.putString("backgroundPath", backgroundPath);
        }
        outState.putString("fieldName", fieldName);
        outState.putLong("templateId", templateId);
        outState.putString("formId", formId);

        super.onSaveInstanceState(outState);
    }
}
