/*
 * Callbacks that FormController forwards to its activity.
 */
package com.draribex.qmbform;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.Value;

/** Told when a cell changes the value, or the second file, of its row. */
public interface CellValueListener {

    /**
     * oldValue can be null, because FormController.saveField reports a field's current value as a
     * change from null.
     */
    void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue);

    void onAltValueChanged(RowDescriptor row, String altValue);
}
