/*
 * Wraps one cell; getCell and getView return the same object, and FormController makes a new event
 * for every lookup.
 */
package com.draribex.qmbform;

import com.draribex.qmbform.view.BaseFormCell;

/** A cell that was selected or looked up by field name. */
public class CellEvent {

    private final BaseFormCell cell;

    public CellEvent(BaseFormCell cell) {
        this.cell = cell;
    }

    public BaseFormCell getCell() {
        return cell;
    }

    public BaseFormCell getView() {
        return cell;
    }
}
