/*
 * Fixes the build order every form view relies on. The constructor inflates the layout and calls
 * init, update and afterInit, so anything update reads must be set up in init. Styles are looked
 * up by key in the owning form's map on each use, and refresh simply reruns update.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.draribex.qmbform.descriptor.FormItemDescriptor;
import com.draribex.qmbform.descriptor.FormManager;

/**
 * Root of the form views: a vertical LinearLayout that inflates getResource() into itself, then
 * runs init(), update() and afterInit(). Styles come from the form's style map by key.
 */
public abstract class BaseFormCell extends LinearLayout {

    protected Context context;
    private final FormItemDescriptor formItemDescriptor;

    public BaseFormCell(Context context, FormItemDescriptor formItemDescriptor) {
        super(context);
        this.context = context;
        this.formItemDescriptor = formItemDescriptor;
        // These run inside the superclass constructor, before subclass field initializers. A
        // subclass field assigned in init must not also have an initializer, or that initializer
        // would overwrite it afterwards.
        init();
        update();
        afterInit();
    }

    protected void init() {
        setOrientation(VERTICAL);
        // Attaching to this layout adds the inflated views as children, so findViewById in a
        // subclass init finds them.
        LayoutInflater.from(context).inflate(getResource(), this, true);
    }

    protected abstract int getResource();

    protected abstract void update();

    protected void afterInit() {
    }

    public abstract void clear();

    public boolean shouldAddDivider() {
        return true;
    }

    public void onCellSelected() {
    }

    public FormItemDescriptor getFormItemDescriptor() {
        return formItemDescriptor;
    }

    /** Shows the descriptor again. */
    public void refresh() {
        update();
    }

    private Object style(String key) {
        FormManager form = formItemDescriptor.getForm();
        // With no form there are no styles, so a cell whose row has not joined a form keeps its
        // layout's look.
        return form == null ? null : form.getStyles().get(key);
    }

    /** Applies the text appearance and colour of the keys; false when the appearance is not set. */
    protected boolean setStyleId(TextView view, String appearanceKey, String colorKey) {
        Object appearance = style(appearanceKey);
        // A missing or non-Integer entry is ignored, and the colour is then not applied either.
        if (!(appearance instanceof Integer)) return false;
        TextViewCompat.setTextAppearance(view, (Integer) appearance);
        setTextColor(view, colorKey);
        return true;
    }

    protected void setTextColor(TextView view, String colorKey) {
        Object color = style(colorKey);
        // A missing colour leaves the view's current colour unchanged.
        if (color instanceof Integer) view.setTextColor((Integer) color);
    }

    /** The colour of the key, transparent when it is not set. */
    protected int getColor(String colorKey) {
        Object color = style(colorKey);
        // Example: an absent key gives Color.TRANSPARENT, which is 0.
        return color instanceof Integer ? (Integer) color : Color.TRANSPARENT;
    }
}
