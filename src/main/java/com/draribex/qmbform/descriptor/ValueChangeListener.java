/*
 * Single-method callback for being told of a value just set.
 */
package com.draribex.qmbform.descriptor;

/** Told by Value.setValue of the value it was given. */
public interface ValueChangeListener {
    void onChange(Object newValue);
}
