/*
 * A checkbox that can tint its box from the Material theme. The constructor wraps the context in a
 * theme overlay, applies any buttonTint attribute and reads useMaterialThemeColors.
 * onAttachedToWindow then applies theme colours only if no tint was set. The theme tint list is
 * built once from colorControlActivated, colorOnSurface and colorSurface and cached for later
 * calls.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.ui.styles.TintTypedArrayUtils;

import theme.ThemeOverlayHelper;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int defaultStyle = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    /**
     * Order matters: ColorStateList uses the first set that matches, and each index lines up with
     * the colour at the same index in getMaterialThemeColorsTintList.
     */
    private static final int[][] checkedStateSets= {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlayHelper.wrapWithTheme(context, attrs, defStyleAttr, defaultStyle), attrs, defStyleAttr);
        // From here on the wrapped context is used, so attributes resolve against the overlay
        // theme.
        context= getContext();
        TypedArray typedArray= ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defaultStyle);
        if(typedArray.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            // An explicit buttonTint makes getButtonTintList non-null, which stops
            // onAttachedToWindow from applying theme colours.
            CompoundButtonCompat.setButtonTintList(this, TintTypedArrayUtils.readColorStateList(context, typedArray, R.styleable.MaterialCheckBox_buttonTint));
        }
        // Defaults to false when the attribute is absent.
        useMaterialThemeColors= typedArray.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        typedArray.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on the first call only; the colours are not read again if the theme later changes.
        if (materialTintList == null) {
            int[] checkBoxColorIntArray= new int[checkedStateSets.length];
            int colorControlActivated= MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface= MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface= MaterialColors.getColor(this, R.attr.colorSurface);
            // The weights 0.54 and 0.38 set unchecked apart from disabled. Checked uses weight 1.0
            // with the activated colour.
            int checkboxColorUnchecked= MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            // layer draws colorOnSurface at the given opacity over colorSurface; e.g. 0.38 gives a
            // blend closer to the surface than the 0.54 unchecked colour.
            int checkboxColorDisabled= MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            int checkboxColorChecked= MaterialColors.layer(colorSurface, colorControlActivated, 1.0f);
            // Disabled states share one colour, whether checked or not.
            checkBoxColorIntArray[0]= checkboxColorChecked;
            checkBoxColorIntArray[1]= checkboxColorUnchecked;
            checkBoxColorIntArray[2]= checkboxColorDisabled;
            checkBoxColorIntArray[3]= checkboxColorDisabled;
            materialTintList= new ColorStateList(checkedStateSets, checkBoxColorIntArray);
        }

        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colours are applied here only while the view has no button tint of its own.
        if(useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this)== null) {
            setUseMaterialThemeColors(true);
        }

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors= useMaterialThemeColors;
        // Passing false hands null to setButtonTintList instead of the cached list.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
