/*
 * Read-only cell that shows a row's String value in a TextView from the detail_value_field layout.
 * When setStyleId applies no configured appearance, init falls back to the text size of the
 * form_field style's text appearance, defaulting to 18 density-scaled pixels. update copies the
 * hint, and copies the text only for String values.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.draribex.qmbform.descriptor.Value;

import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class DetailValueView extends BaseFieldView {

    public DetailValueView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }


    private TextView detailTextView;

    /**
     * Reads one resource-id attribute from a style and returns defaultValue when it is absent. The
     * TypedArray is recycled before returning.
     */
    private int styleResourceId(Context context, int style, int attribute, int defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(style, new int[]{attribute});
        int textAppearance = typedArray.getResourceId(0, defaultValue);
        typedArray.recycle();
        return textAppearance;
    }

    /**
     * Same lookup for a dimension; getDimension returns it already converted to pixels.
     */
    private float styleDimension(Context context, int style, int attribute, float defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(style, new int[]{attribute});
        float textSize = typedArray.getDimension(0, defaultValue);
        typedArray.recycle();
        return textSize;
    }

    public TextView getDetailTextView() {
        return detailTextView;
    }

    @Override
    protected int getResource() {
        return R.layout.detail_value_field;
    }

    @Override
    protected void init() {
        super.init();

        // texto detalle
        detailTextView = (TextView) findViewById(R.id.detail_value_text);

        // estilo
        if (!setStyleId(detailTextView, "FORM_APPEARANCE_TEXT_VALUE", "FORM_COLOR_VALUE")) {
            int textAppearance = styleResourceId(detailTextView.getContext(), R.style.form_field, android.R.attr.textAppearance, android.R.attr.textAppearanceMediumInverse);

            // obtenemos el ratio de pixeles por densidad
            DisplayMetrics mDisplayMetrics = detailTextView.getContext().getResources().getDisplayMetrics();
            // DENSITY_DEFAULT is 160, so a 480 dpi screen gives a ratio of 3.0 and a fallback size
            // of 54 pixels.
            float mRatioDpPx = mDisplayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

            // tamaño de texto
            float textSize = styleDimension(detailTextView.getContext(), textAppearance, android.R.attr.textSize, mRatioDpPx * 18.0F);
            // The size is applied in pixels because getDimension has already scaled it.
            detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

    }

    @Override
    protected void update() {
        super.update();

        if (getRowDescriptor().getHint(getContext()) != null) {
            getDetailTextView().setHint(getRowDescriptor().getHint(getContext()));
        }

        Value valorVO = getRowDescriptor().getValue();
        if (valorVO != null) {
            // Null or non-String values leave the previous text in place.
            if (valorVO.getValue() != null && valorVO.getValue() instanceof String) {
                getDetailTextView().setText((String) valorVO.getValue());
            }

        }
    }

}
