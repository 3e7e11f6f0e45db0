/*
 * An array adapter over the selector options, with one layout for the shown item and another for
 * the drop-down list. The picked position starts at -1, the same value SelectOption.indexOf
 * returns when no option matches.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draribex.qmbform.descriptor.SelectOption;

import java.util.List;

/** The options of a selector by position, with the position picked. */
public class OptionAdapter extends ArrayAdapter<SelectOption> {

    private int selectedPosition = -1;

    public OptionAdapter(Context context, int itemLayout, int dropDownLayout, List<SelectOption> options) {
        super(context, itemLayout, options);
        setDropDownViewResource(dropDownLayout);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
