/*
 * An immutable pair of stored value and shown title for selector rows. It comes with a linear
 * search that maps a stored value back to its option's position.
 */
package com.draribex.qmbform.descriptor;

import java.util.List;

/** One choice of a selector row: the value stored and the title shown. */
public class SelectOption {

    private final Object value;
    private final String title;

    private SelectOption(Object value, String title) {
        this.value = value;
        this.title = title;
    }

    public static SelectOption create(Object value, String title) {
        return new SelectOption(value, title);
    }

    public Object getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /** Position of the first option holding value, or -1. */
    public static int indexOf(Object value, List<SelectOption> options) {
        for (int i = 0; i < options.size(); i++) {
            // Calls equals on the value being sought, so that value must not be null. With options
            // [a, b, a], looking up a returns 0, the first match.
            if (value.equals(options.get(i).getValue())) return i;
        }
        return -1;
    }
}
