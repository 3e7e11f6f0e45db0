/*
 * A section owns its lines and links each one back to itself in addLine, so rows reach the form
 * through their line and section. maxRepetitions decides whether the section counts as multi-line,
 * and expanded starts true.
 */
package com.draribex.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

/** A group of lines; with more than one repetition allowed its lines can be added and deleted. */
public class FormSection extends FormItemDescriptor {

    private final List<FormLine> lines = new ArrayList<>();
    private FormManager form;
    /**
     * Stays 0 until set, which isMultiLine treats as single-line. For example, 3 gives isMultiLine
     * true and getMaxLines 3.
     */
    private int maxRepetitions;
    private boolean expanded = true;

    private FormSection(String tag, String title) {
        super(tag, title);
    }

    public static FormSection create(String tag, String title) {
        return new FormSection(tag, title);
    }

    public void addLine(FormLine line) {
        line.setSection(this);
        lines.add(line);
    }

    public List<FormLine> getLines() {
        return lines;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public int getMaxLines() {
        return maxRepetitions;
    }

    public boolean isMultiLine() {
        // Strictly greater than one, so a limit of 1 and a limit of 0 both mean a single line.
        return maxRepetitions > 1;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    void setForm(FormManager form) {
        this.form = form;
    }

    @Override
    public FormManager getForm() {
        return form;
    }

    public FormManager getFormDescriptor() {
        return form;
    }
}
