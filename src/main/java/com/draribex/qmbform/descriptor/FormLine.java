/*
 * A line belongs to a section and owns its rows. addRow and FormSection.addLine set the parent
 * links that getForm climbs, so a line or row whose section has not joined a form reports no form.
 * FormManager.validate skips every line that is not opened.
 */
package com.draribex.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a section: the rows shown together, and in a repeatable section one repetition,
 * open (shown and validated) or not.
 */
public class FormLine extends FormItemDescriptor {

    private final List<RowDescriptor> rows = new ArrayList<>();
    private FormSection section;
    private boolean marked;
    /**
     * Starts opened, so a new line is validated without any call to setOpened.
     */
    private boolean opened = true;
    private int lineNumber;

    private FormLine(String tag, String title) {
        super(tag, title);
    }

    public static FormLine create(String tag, String title) {
        return new FormLine(tag, title);
    }

    public void addRow(RowDescriptor row) {
        // Sets the back link first so the row can reach its section and form through this line.
        row.setLine(this);
        rows.add(row);
    }

    public List<RowDescriptor> getRows() {
        return rows;
    }

    void setSection(FormSection section) {
        this.section = section;
    }

    public FormSection getSectionDescriptor() {
        return section;
    }

    @Override
    public FormManager getForm() {
        // Delegates up the chain; null until the line is in a section that is itself added to a
        // form.
        return section == null ? null : section.getForm();
    }

    public boolean isMarked() {
        return marked;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
