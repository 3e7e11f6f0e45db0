/*
 * Carries a row's failed rule as a resource id plus format arguments, so the text is only resolved
 * when a view asks with a Context.
 */
package com.draribex.qmbform.descriptor;

import android.content.Context;

/** A failed rule of a row: the string resource of its message and the message's arguments. */
public class ValidationError {

    private final RowDescriptor row;
    private final int messageRes;
    private final Object[] args;

    public ValidationError(RowDescriptor row, int messageRes, Object... args) {
        this.row = row;
        this.messageRes = messageRes;
        this.args = args;
    }

    public String getMessage(Context context) {
        // The arguments fill the placeholders of the resource's format string, in order.
        return context.getString(messageRes, args);
    }
}
