/*
 * Single callback through which a form's screen receives cell events.
 */
package com.draribex.qmbform;

/** The screen showing a form; told when a cell asks for an action (GPS, barcode, button, calculation). */
public interface FormHost {

    void onCellSelected(CellEvent cellEvent);
}
