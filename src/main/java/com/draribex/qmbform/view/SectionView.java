package com.draribex.qmbform.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

/**
 * Section header plus an expandable list of line views. expandNextLine relies on the open lines
 * occupying the first openedLines positions of sectionLines. moveLineToEnd keeps this true when a
 * line collapses or loads empty.
 */
public class SectionView extends BaseFormCell {

    private static final String logTag = SectionView.class.getSimpleName();

    /** Layout view references */
    private TextView counter, title;
    private View divider;
    private AppCompatImageView arrow;

    /** Layout expandable references */
    private ExpandableLinearLayout linesLayout;

    /** Custom layout for adding new lines */
    private RelativeLayout addLineRow;

    /** Section text references */
    private TextView sectionLineLabel;

    /** Section references */
    private RelativeLayout header;

    /** Section cell referente for adding lines */
    private SectionFormView addLineCell;

    /** Array with the lines added */
    private ArrayList<SectionLineView> sectionLines;

    /** Number of lines open */
    private int openedLines;

    public SectionView(Context context, FormSection sectionDescriptor) {
        super(context, sectionDescriptor);
    }

    /** Expands next line */
    private void expandNextLine() {

        // get lines
        int sectionLineQuantity = sectionLines.size();

        // expand next line if exists
        if (openedLines < sectionLineQuantity) {

            // expandable item
            SectionLineView currentSectionLine = sectionLines.get(openedLines);
            currentSectionLine.expandLayout();


        } else {
            Snackbar sb = Snackbar.make(
                    SectionView.this,
                    getContext().getString(R.string.no_more_lines),
                    Snackbar.LENGTH_SHORT
            );

            View sbView = sb.getView();
            sbView.setBackgroundColor(FormController.primaryColor);
            sb.show();
        }

    }

    /** Moves the provided line to the end of the list */
    private void moveLineToEnd(SectionLineView line) {

        linesLayout.removeView(line);
        sectionLines.remove(line);

        linesLayout.addView(line);
        sectionLines.add(line);

    }

    /** Animates an arrow icon */
    private ObjectAnimator animateArrow(View icon, float initValue, float finalValue) {

        // The "rotation" property is animated by name through the view's setRotation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                icon,
                "rotation",
                initValue,
                finalValue
        );

        animator.setDuration(
                     300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));

        return animator;
    }

    /** Update label number of opened fields */
    private void updateLineCounter() {

        // quantity of added lines
        FormSection section = (FormSection) getFormItemDescriptor();
        // For example, 2 open lines out of a maximum of 5 gives "(2/5)".
        int maxLines = section.getMaxLines();

        String lineCounter = "(" + Integer.toString(openedLines) + "/" +
                Integer.toString(maxLines) + ")";
        counter.setText(lineCounter);
    }

    /** Stores the cell that expands the next line when clicked */
    public void addAddLineCell(SectionFormView formCell) {

        // save
        addLineCell = formCell;

        // Clicking the add-line cell behaves like clicking addLineRow.
        formCell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SectionView.this.expandNextLine();
            }
        });
    }

    /** Appends a new cell to the expandable linear layout */
    public void addCell(BaseFormCell cell) {

        // first child first position
        View firstChild = linesLayout.getChildAt(0);
        if (!(firstChild instanceof BaseFormCell)) {

            // delete empty space
            linesLayout.removeViewAt(0);
        }

        // add cell to linear section layout
        linesLayout.addView(cell);

        // save snapshot of section lines
        if (cell instanceof SectionLineView)
            sectionLines.add((SectionLineView)cell);
    }

    @Override
    public void clear() {

    }

    /** Collapses the line if lines are open and it has no non-editable values */
    public void deleteLine(final SectionLineView line) {

        // reference to section lines
        int lines = openedLines;

        if (lines > 0) {

            final boolean hasNotEditableValues = line.hasNotEditableValueFields();

            if (!hasNotEditableValues) {

                line.collapseLayout();

            }
        }
    }

    /** Cell used for adding lines */
    public SectionFormView getAddLineCell() {
        return addLineCell;
    }

    /** Number of opened sectionLines in this section */
    public int getOpenedLines() {
        return openedLines;
    }

    /** {@inheritDoc} */
    @Override
    protected int getResource() {
        return R.layout.section_cell;
    }

    /** Descriptor of this section */
    public FormSection getSectionDescriptor() {
        return (FormSection) getFormItemDescriptor();
    }

    /** Initializes fields and listeners */
    @Override
    protected void init() {

        super.init();


        setClickable(true);
        setEnabled(true);

        // section descriptor
        FormSection descriptor = getSectionDescriptor();

        // lines arrays
        sectionLines = new ArrayList<>();

        // initially app has not lines opened
        openedLines = 0;

        // divider
        divider = findViewById(R.id.section_divider);
        divider.setBackgroundColor(FormController.primaryColor);

        // references
        header = (RelativeLayout) findViewById(R.id.section_header);
        counter = (TextView) findViewById(R.id.line_counter);

        setStyleId(counter, "FORM_APPEARANCE_SECTION", "FORM_COLOR_LABEL");

        title = (TextView) findViewById(R.id.label);
        setStyleId(title, "FORM_APPEARANCE_SECTION", "FORM_COLOR_LABEL");
        title.setTextColor(FormController.primaryColor);

        arrow = (AppCompatImageView) findViewById(R.id.arrow_icon);
        // The arrow points one way at 0 and the other at 180 for expanded. onPreOpen and
        // onPreClose keep this mapping.
        arrow.setRotation(descriptor.isExpanded() ? 180 : 0);
        arrow.setVisibility(View.GONE);

        // layout that represents the lines
        linesLayout = (ExpandableLinearLayout) findViewById(R.id.section_lines);
        linesLayout.setInRecyclerView(false);
        linesLayout.setInterpolator(Utils.createInterpolator(Utils.FAST_OUT_SLOW_IN_INTERPOLATOR));
        linesLayout.setExpanded(true);
        linesLayout.setDuration(225);
        linesLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {

                // transform descriptor
                FormSection descriptor = getSectionDescriptor();

                // The arrow is animated only when the state actually changes, so a repeated open
                // does not rotate it twice.
                if (!descriptor.isExpanded()) {

                    // animate icon
                    ObjectAnimator animator = animateArrow(arrow, 0, 180);
                    animator.start();
                }

                // update descriptor
                descriptor.setExpanded(true);
            }

            @Override
            public void onPreClose() {

                // transform descriptor
                FormSection descriptor = getSectionDescriptor();

                if (getSectionDescriptor().isExpanded()) {

                    // animate icon
                    ObjectAnimator animator = animateArrow(arrow, 180, 0);
                    animator.start();
                }

                // update descriptor
                descriptor.setExpanded(false);
            }
        });

        // add row references
        sectionLineLabel = (TextView) findViewById(R.id.add_line_label);
        setStyleId(sectionLineLabel, "FORM_APPEARANCE_SECTION_LINE", "FORM_COLOR_LABEL");
        sectionLineLabel.setTextColor(FormController.primaryColor);

        addLineRow = (RelativeLayout) findViewById(R.id.add_line_row);
        addLineRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SectionView.this.expandNextLine();
            }
        });
    }

    /** Updates layout and descriptor state */
    public void onSectionLineCollapsed(SectionLineView sectionLineView) {

        // update layout
        openedLines--;
        updateLineCounter();

        // update descriptor
        sectionLineView.getSectionLineDescriptor().setOpened(false);
        sectionLineView.deleteFields();

        // move line to last in list
        moveLineToEnd(sectionLineView);
    }

    /** Updates descriptor to indicate that a line view has expanded */
    public void onSectionLineExpanded(SectionLineView sectionLineView) {

        // update descriptor
        sectionLineView
                .getSectionLineDescriptor()
                .setLineNumber(openedLines);

        sectionLineView
                .getSectionLineDescriptor()
                .setOpened(true);

        // update layout
        openedLines++;
        updateLineCounter();
    }

    @Override
    public boolean shouldAddDivider() {

        return false;
    }

    @Override
    protected void update() {

        // section label
        String textName = getFormItemDescriptor().getTitle();
        title.setText(textName);

        FormSection descriptor = getSectionDescriptor();
        // Single-line sections hide the header, divider and counter.
        if (descriptor.isMultiLine()) {

            divider.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            counter.setVisibility(View.VISIBLE);
            updateLineCounter();

        } else {

            divider.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            counter.setVisibility(View.GONE);

        }
    }

    /** Refreshes the expanded state of the section lines */
    public void updateSectionLinesState() {

        // by default set opened lines to total
        openedLines = sectionLines.size();

        // if section is to be displayed, show fields
        if (getSectionDescriptor().isMultiLine()) {

            // check which lines should be hidden (over a copy, as hidden lines move to the end)
            for (SectionLineView currentLine : new ArrayList<>(sectionLines)) {

                // load fields
                currentLine.initExpandableLayout();

                // collapse if needed
                boolean hasContentToUpdate = currentLine.hasValues();
                if (!hasContentToUpdate) {

                    openedLines--;

                    // config descriptor
                    currentLine.setExpanded(false);
                    currentLine.getSectionLineDescriptor().setOpened(false);
                    moveLineToEnd(currentLine);

                } else {

                    currentLine.getSectionLineDescriptor().setOpened(true);
                }
            }
        }

        updateLineCounter();

    }
}
