/*
 * Lists forms from the local SQLite database in a RecyclerView, with one cursor per view mode or
 * keyword search, and binds each row to a name, a date or template name, and colour-tinted views.
 * Both constructors give the base class a null cursor and then swap in the first query. changeMode
 * and searchForms later replace it through changeCursor, which closes the previous cursor. The
 * mode field picks both the query and how a row is bound, and listMode keeps the non-search mode
 * that an empty search falls back to.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.repository.TemplateTable;
import app.util.DateUtils;
import app.util.ImageUtils;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.helpers.BaseApplication;

public class FormCursorAdapter extends CursorRecyclerAdapter<FormCursorAdapter.FormViewHolder> {
    private final static String TAG= FormCursorAdapter.class.getSimpleName();

    private final Context context;

    private OnFormSelectedListener listener;

    private SQLiteDatabase database;
    private DatabaseManager.CurrentOrder sortOrder;
    private DatabaseManager.CurrentCriteriaOrder criteriaOrder;
    /**
     * Mode 1 reads finished forms, and any other value is passed to FormTable as a form state; 7
     * is also the mode that searchForms and the search constructor set.
     */
    int mode;
    // the list mode that an empty keyword search returns to
    private int listMode= 7;

    // search
    private String searchText;

    // view for each item
    public static class FormViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutRequest;
        AppCompatImageView imageState;
        TextView textName;
        TextView textDescription;
        View separator;
        FormViewHolder(View itemView) {
            super(itemView);

            // init view
            layoutRequest= itemView.findViewById(R.id.layout_request);
            imageState= itemView.findViewById(R.id.image_state);
            textName= itemView.findViewById(R.id.text_name);
            textDescription= itemView.findViewById(R.id.text_description);
            separator= itemView.findViewById(R.id.separator);
        } // end of contructor ViewHolder

    } // end of inner class ViewHolder

    public FormCursorAdapter(Context context, OnFormSelectedListener listener, SQLiteDatabase db, int mode, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder sortOrder) {
        // A null cursor makes the base class start empty; "id" is the column whose value getItemId
        // returns as the stable id.
        super(null, "id");
        this.context= context;
        this.listener= listener;
        this.searchText= null;
        this.database= db;
        this.mode= mode;
        this.listMode= mode;
        this.criteriaOrder= criteriaOrder;
        this.sortOrder= sortOrder;
        // swapCursor rather than changeCursor, because there is no earlier cursor to close.
        swapCursor(queryCursor(null));
        setupFilter();

    } // end of constructor

    // construct for a keyword search over forms
    public FormCursorAdapter(Context context, OnFormSelectedListener listener, SQLiteDatabase db, String searchText, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder sortOrder) {
        super(null, "id");
        this.context= context;
        this.listener= listener;
        this.searchText= searchText;
        this.database= db;
        // search mode
        this.mode= 7;
        this.criteriaOrder= criteriaOrder;
        this.sortOrder= sortOrder;
        // The first cursor comes straight from the transaction search; listMode keeps its initial
        // 7, so a later empty searchForms queries FormTable by state 7.
        swapCursor(FormTable.queryFormsByTransactionOrdered(db, searchText, criteriaOrder, sortOrder));
        setupFilter();

    } // end of constructor

    private Cursor queryCursor(String filterText) {
        // Null and "" both mean no filter; e.g. in mode 3, queryCursor(null) calls
        // FormTable.queryFormsByState(database, 3, ...).
        boolean hasFilterText= (filterText != null && !filterText.equals(""));
        // mode 1 lists finished forms
        if (mode== 1) {
            if (hasFilterText) {
                return FinishedFormTable.searchForms(database, filterText, criteriaOrder, sortOrder);
            } else {
                return FinishedFormTable.queryFormsSorted(database, criteriaOrder, sortOrder);
            }

        } else {
            if (hasFilterText) {
                return FormTable.searchFormsByState(database, mode, filterText, criteriaOrder, sortOrder);
            } else {
                return FormTable.queryFormsByState(database, mode, criteriaOrder, sortOrder);
            }

        }

    } // end of queryCursor

    private void setupFilter () {
        setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Outside keyword search the constraint requeries by the current mode. In keyword
                // search the current cursor comes back, CursorFilter skips it as the same
                // instance, and the list stays as it is.
                if (searchText== null) {
                    return queryCursor(constraint.toString());

                } else {
                    return getCursor();

                }

            }

        });

    } // end of setupFilter

    @Override
    protected void bindViewHolder(FormViewHolder viewHolder, Cursor cursor) {
        // The base class has already moved the cursor to this row, and Form reads it according to
        // mode.
        final Form form= new Form(cursor, mode);

        String name= form.getName();
        viewHolder.textName.setText(name);

        // The template is looked up on every bind through the DatabaseManager singleton, not
        // through the adapter's database field.
        Template template= TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), form.getTemplateId());
        String displayText;
        // Mode 1 shows the send date. Mode 7 falls back to the error_template string if reading
        // the template name throws, for example on a null template. Other modes read the name
        // directly.
        switch (mode) {
            case 1:
                displayText= DateUtils.formatDate(form.getSendDate());
                break;
            case 7:
                try {
                    displayText= template.getName();
                } catch (Exception e) {
                    displayText= context.getString(R.string.error_template);
                }
                break;
            default:
                displayText= template.getName();
                break;
        }

        viewHolder.textDescription.setText(displayText);

        // One colour from the form engine tints the separator, the state icon and the row's
        // background selector.
        int color= BaseApplication.formEngine.getCompanyColor();
        viewHolder.separator.setBackgroundColor(color);
        viewHolder.imageState.setColorFilter(color);

        // setup background selector
        StateListDrawable drawable= ImageUtils.createSelectorDrawable(context, color);
        viewHolder.layoutRequest.setBackground(drawable);

        // Set again on every bind, so a recycled holder reports the form of the row it now shows.
        viewHolder.layoutRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormSelected(form);
            }

        });

    } // end of bindViewHolder

    @Override
    public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.form_item, parent, false);
        return new FormViewHolder(view);
    }

    public void changeMode(int mode, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder sortOrder) {
        // reconstruct from db
        this.mode= mode;
        this.listMode= mode;
        this.criteriaOrder= criteriaOrder;
        this.sortOrder= sortOrder;
        // changeCursor closes the previous cursor.
        changeCursor(queryCursor(null));

    } // end of changeMode

    public void searchForms(String keyword, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder sortOrder) {
        this.criteriaOrder= criteriaOrder;
        this.sortOrder= sortOrder;
        Cursor cursor;
        // An empty keyword queries by the list mode again, leaving the 7 set by an earlier search.
        if (keyword== null || keyword.equals("")) {
            mode= listMode;
            cursor= queryCursor(null);

        } else {
            // A non-empty keyword switches to mode 7 and searches by transaction; listMode is left
            // unchanged.
            mode= 7;
            cursor= FormTable.queryFormsByTransactionOrdered(database, keyword, criteriaOrder, sortOrder);

        }

        // The old cursor is closed unless the query returned the same instance.
        changeCursor(cursor);

    } // end of searchForms

    public interface OnFormSelectedListener {
        void onFormSelected(Form form);
    }

} // end of FormCursorAdapter
