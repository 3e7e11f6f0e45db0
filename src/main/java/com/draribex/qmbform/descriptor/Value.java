/*
 * Wraps a form value together with its runtime class and an optional change listener; String
 * values pass through TextEscaper both when set and when read.
 */
package com.draribex.qmbform.descriptor;

import com.welrotix.utilities.TextEscaper;

import java.io.Serializable;

import com.draribex.qmbform.descriptor.ValueChangeListener;

public class Value<T> implements Serializable {

    private static final long serialVersionUID = -909098040959311676L;

    private T mValue;
    private Object oValue;

    private ValueChangeListener mOnValueChangeListener;
    private Class<?> type;

    /**
     * The value must be non-null, because getClass is called on it. type is fixed here, and oValue
     * keeps this first value, which setValue does not change.
     */
    public Value(T value) {
        mValue = value;
        oValue = value;
        type = value.getClass();
    }

    public Object getGenericTypeValue() {
        return oValue;
    }

    public ValueChangeListener getOnValueChangeListener() {
        return mOnValueChangeListener;
    }

    public Class<?> getType() {
        return type;
    }

    public T getValue() {
        return type == String.class ? (T) TextEscaper.Companion.escape((String) mValue) : mValue;
    }

    public void setOnValueChangeListener(ValueChangeListener mOnValueChangeListener) {
        this.mOnValueChangeListener = mOnValueChangeListener;
    }

    /**
     * The listener receives the argument as passed, not the escaped copy stored in mValue, because
     * the parameter shadows the field.
     */
    public void setValue(T mValue) {
        if (type == String.class)
            this.mValue = (T) TextEscaper.Companion.escape((String) mValue);
        else this.mValue = mValue;
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onChange(mValue);
        }
    }
}
