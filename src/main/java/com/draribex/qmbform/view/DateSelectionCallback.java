/*
 * Single-method callback through which a date picker hands back its date.
 */
package com.draribex.qmbform.view;

import java.util.Date;

/** Told of the date the picker dialog gives. */
public interface DateSelectionCallback {
    void onDateSelected(Date date);
}
