package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;
import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;

import com.draribex.qmbform.descriptor.FormItemDescriptor;
import com.draribex.qmbform.descriptor.FormLine;
import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.descriptor.RowDescriptor;
import app.util.StringUtils;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

/**
 * One repeatable line of a section. fields holds its FormCell children, whose tags carry the line
 * number. setMainSection must run before the line opens, closes or is deleted, because the
 * listeners call mainSection.
 */
public class SectionLineView extends BaseFormCell {

    private static final String logTag = SectionLineView.class.getSimpleName();

    /** Expansion listener for expandable layout */
    private ExpandableLayoutListener expansionListener;

    /** Layout expandable references */
    private ExpandableLinearLayout expandableLayout;

    /** Layout references */
    private TextView title;
    private AppCompatImageView icon;

    private RelativeLayout deleteContainer;

    /** Section of this section line */
    private SectionView mainSection;

    /** List of all the fields */
    private ArrayList<FormCell> fields;

    /** Flag to determine that this field can not be deleted */
    private boolean hasNotEditableFields;

    public SectionLineView(Context context, FormLine sectionLineDescriptor) {
        super(context, sectionLineDescriptor);
    }

    /** Updates indicator icon */
    private void updateIcon() {

        // reference to section line descriptor
        FormLine descriptor = getSectionLineDescriptor();

        if (descriptor.isMarked()) {

            icon.setImageResource(R.drawable.icon_marked);

        } else {

            icon.setImageResource(R.drawable.icon_unmarked);
        }
    }

    public void addCell(BaseFormCell cell) {
        // add cell to layout
        expandableLayout.addView(cell);
    }

    @Override
    public void clear() {

    }

    /** Collapses layouts */
    public void collapseLayout() {

        expandableLayout.collapse();
    }

    /**
     * Reads the number from the first field, so fields must not be empty. A tag number of 3 retags
     * every field with 2, and 0 is left as it is.
     */
    public void decreaseFieldsTagNumber() {

        // reference to first field number
        int currentFieldTag = fields.get(0).getRowDescriptor().getFieldConfig().getIndex();

        // not below zero
        if (currentFieldTag > 0) {
            int newTagNumber = currentFieldTag - 1;
            setFieldsTagNumber(newTagNumber);

        }

    }

    /** Header deletion method, erases all added fields */
    public void deleteFields() {

        // onValueChanged(null) empties the descriptor value, and clear() empties the view.
        for (FormCell currentCell : fields) {

            // delete content
            currentCell.onValueChanged(null);
            currentCell.clear();
        }
    }

    /** Expands layouts */
    public void expandLayout() {

        expandLayout(true);
    }

    /** Expands layouts */
    public void expandLayout(boolean animation) {

        // detach listener while expanding without animation
        if (!animation) {
            expandableLayout.setListener(null);
        }

        expandableLayout.initLayout();

        // update layout
        if (animation) {

            // do not ignore animation when expanding
            expandableLayout.expand();

        } else {

            // expand immediately
            expandableLayout.expand(0, null);

            // reset the listener
            expandableLayout.setListener(expansionListener);

        }

    }

    /**
     * Rebuilds fields from the current direct children, skipping any that are not FormCell. Run
     * this after the cells have been added with addCell.
     */
    public void extractFields() {

        // collect the field cells
        fields = new ArrayList<>();
        int childCount = expandableLayout.getChildCount();
        for (int i=0; i<childCount; i++) {

            View childLayoutView = expandableLayout.getChildAt(i);
            if (childLayoutView instanceof FormCell) {
                FormCell cell = (FormCell) childLayoutView;
                fields.add(cell);
            }
        }

        SystemUtils.Companion.logMessage("Num campos: " + fields.size());
    }

    /** Number of section line view */
    public int getLineNumber() {
        return getSectionLineDescriptor().getLineNumber();
    }

    /** {@inheritDoc} */
    @Override
    protected int getResource() {
        return R.layout.section_line_cell;
    }

    /** Descriptor of the section containing this line */
    public FormSection getSectionDescriptor() {

        FormLine sectionLineDescriptor = (FormLine) getFormItemDescriptor();
        return sectionLineDescriptor.getSectionDescriptor();
    }

    /** Descriptor of this line */
    public FormLine getSectionLineDescriptor() {
        return (FormLine) getFormItemDescriptor();
    }

    /** Whether a field with values can not be edited */
    public boolean hasNotEditableValueFields() {

        return hasNotEditableFields;
    }

    /** Determines if the current line has values to save */
    public boolean hasValues() {

        boolean hasValues = false;
        hasNotEditableFields = false;

        for (FormCell currentCell : fields) {

            // reference requires descriptor
            RowDescriptor currentDescriptor = currentCell.getRowDescriptor();

            // value to check
            Value currentValue = currentDescriptor.getValue();
            int type = currentDescriptor.getFieldConfig().getType();

            // initial check
            if (currentValue == null) continue;

            Object innerValue = currentValue.getValue();

            // strings need content, type 2 needs a true value
            boolean fieldHasValue = innerValue instanceof String ? !innerValue.equals("")
                    : type != 2 || ((Boolean) currentValue.getValue()).booleanValue();
            if (fieldHasValue) {
                hasValues = true;
            }

            // retrieve information if current field can be edited
            if (fieldHasValue) {

                RowDescriptor fieldDescriptor = currentCell.getRowDescriptor();
                boolean isNotEditable = fieldDescriptor.getFieldConfig().isReadOnly();

                if (isNotEditable) hasNotEditableFields = true;
            }

        }

        return hasValues;
    }

    /** Initializes fields and listeners */
    @Override
    protected void init() {

        super.init();

        setClickable(true);
        setEnabled(true);

        // references
        title = (TextView) findViewById(R.id.label);
        icon = (AppCompatImageView) findViewById(R.id.arrow_icon);
        deleteContainer = (RelativeLayout) findViewById(R.id.delete_line);

        // section line label
        setStyleId(title, "FORM_APPEARANCE_SECTION_LINE", "FORM_COLOR_LABEL");
        title.setTextColor(FormController.primaryColor);

        // layout that represents the lines
        expandableLayout = (ExpandableLinearLayout) findViewById(R.id.line_fields);
        expandableLayout.setInRecyclerView(false);
        expandableLayout.setInterpolator(Utils.createInterpolator(Utils.FAST_OUT_SLOW_IN_INTERPOLATOR));
        expandableLayout.setExpanded(true);

        expandableLayout.setDuration(225);

        // create listener
        expansionListener = new ExpandableLayoutListenerAdapter() {
            @Override
            public void onOpened() {
                // Calls into mainSection, which must be set by then.
                mainSection.onSectionLineExpanded(SectionLineView.this);
            }

            @Override
            public void onClosed() {
                mainSection.onSectionLineCollapsed(SectionLineView.this);
            }
        };

        // add listener
        expandableLayout.setListener(expansionListener);

        // taged cells
        fields = new ArrayList<>();

        // delete listener
        deleteContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainSection.deleteLine(SectionLineView.this);
            }
        });

    }

    /** Start ExpandableLayout */
    public void initExpandableLayout() {
        expandableLayout.initLayout();
    }

    /** Verifies if current expandable is opened */
    public boolean isExpanded() {
        return expandableLayout.isExpanded();
    }

    @Override
    public void onCellSelected() {

    }

    /** Refresh layout to show changes in state / content */
    public void refreshSize() {

        // relocate height for expandable
        expandableLayout.initLayout();
    }

    /** Updates expandable state */
    public void setExpanded(boolean expand) {
        expandableLayout.setExpanded(expand);
    }

    public void setFieldsTagNumber(int numOfSectionLine) {

        try {

            // retag every field with the line number
            for (FormCell field : fields) {

                FormItemDescriptor rowDescriptor = field.getRowDescriptor();
                String cellTag = StringUtils.stripNumericSuffix(rowDescriptor.getTag());
                String arrayCellTag = cellTag + "." + Integer.toString(numOfSectionLine);
                rowDescriptor.setTag(arrayCellTag);

                // update value
                field.onValueChanged(field.getRowDescriptor().getValue());
            }

        } catch (Exception e) {

            SystemUtils.Companion.logException(e);
        }

    }

    /** Sets the section view parent that contains this line */
    public void setMainSection(SectionView sectionParent) {
        mainSection = sectionParent;
    }

    @Override
    public boolean shouldAddDivider() {
        return false;
    }

    @Override
    protected void update() {

        // section line label
        String textName = getFormItemDescriptor().getTitle();
        title.setText(textName);

        // sets collapse icon
        updateIcon();
    }
}
