package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.r_2;
import androidx.core.widget.d_2;

import app.ui.styles.TintTypedArrayUtils;

import theme.ThemeOverlayHelper;

import y2.b_2;
import y2.j_2;
import y2.k_2;

public class MaterialCheckBox extends r_2 {
    private static final int defaultStyle = j_2.p;
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    /**
     * The order must match the colours filled in getMaterialThemeColorsTintList: 0 is enabled and
     * checked, 1 is enabled and unchecked, 2 and 3 are disabled. ColorStateList uses the first set
     * that matches.
     */
    private static final int[][] checkedStateSets= {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.B);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlayHelper.wrapWithTheme(context, attrs, defStyleAttr, defaultStyle), attrs, defStyleAttr);
        // The context is reassigned to the wrapped one so attributes resolve against the overlay
        // theme.
        context= getContext();
        TypedArray typedArray= com.google.android.material.internal.r_2.h(context, attrs, k_2.x3, defStyleAttr, defaultStyle);
        if(typedArray.hasValue(k_2.y3)) {
            d_2.c(this, TintTypedArrayUtils.readColorStateList(context, typedArray, k_2.y3));
        }
        useMaterialThemeColors= typedArray.getBoolean(k_2.z3, false);
        typedArray.recycle();
    }

    /**
     * Built on first use and then reused from materialTintList.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int[] checkBoxColorIntArray= new int[checkedStateSets.length];
            int colorPrimary= e3.a_2.d(this, b_2.g);
            int colorSecondary= e3.a_2.d(this, b_2.i);
            int colorSurface= e3.a_2.d(this, b_2.l);
            // The weights 0.54 and 0.38 set unchecked apart from disabled. Checked uses weight 1.0
            // with the primary colour.
            int checkboxColorUnchecked= e3.a_2.h(colorSurface, colorSecondary, 0.54f);
            int checkboxColorDisabled= e3.a_2.h(colorSurface, colorSecondary, 0.38f);
            int checkboxColorChecked= e3.a_2.h(colorSurface, colorPrimary, 1.0f);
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
        // Theme colours are applied here only while d_2.b returns null for this view.
        if(useMaterialThemeColors && d_2.b(this)== null) {
            setUseMaterialThemeColors(true);
        }

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors= useMaterialThemeColors;
        // Passing false hands null to d_2.c instead of the cached list.
        d_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
