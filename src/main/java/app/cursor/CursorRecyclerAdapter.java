package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <p>
 * RecyclerView adapter backed by a {@link Cursor}. Filtering goes through a {@link CursorFilter},
 * which uses this adapter as its {@link CursorSource}.
 * </p>
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorSource {
    private boolean dataValid;
    private int idColumnIndex;
    private Cursor cursor;
    private CursorFilter filter;
    private CursorContentObserver contentObserver;
    private DataSetObserver dataSetObserver;
    private FilterQueryProvider filterQueryProvider;
    private String idColumnName;

    /**
     * Keeps dataValid in step with the cursor's data-set callbacks. The item count and binding
     * both check that flag.
     */
    private class CursorDataSetObserver extends DataSetObserver {

        public void onChanged()
        {
            dataValid = true;
            notifyDataSetChanged();
        }

        public void onInvalidated()
        {
            dataValid = false;
            notifyItemRangeRemoved(0, getItemCount());
        }
    }

    /**
     * Constructor. The adapter enables stable ids and starts listening to changes of the given cursor.
     *
     * @param c A Cursor or null
     * @param idColumnName name of the column that holds the row id
     */
    public CursorRecyclerAdapter(Cursor c, String idColumnName) {
        this.idColumnName= idColumnName;
        initCursor(c);

    } // end of constructor

    void initCursor(Cursor c) {
        boolean cursorPresent= c != null;
        // stable ids
        setHasStableIds(true);
        cursor= c;
        dataValid= cursorPresent;
        // -1 marks that there is no id column while no cursor is set.
        idColumnIndex= cursorPresent? c.getColumnIndexOrThrow(idColumnName): -1;
        contentObserver= new CursorContentObserver();
        dataSetObserver= new CursorDataSetObserver();

        if (cursorPresent && contentObserver != null) {
            // Only the cursor given here gets the content observer. Cursors swapped in later never
            // call onContentChanged.
            c.registerContentObserver(contentObserver);
        }

        if (cursorPresent && dataSetObserver != null) {
            c.registerDataSetObserver(dataSetObserver);
        }

        // cursor already equals c, so this call returns at once and registers nothing a second
        // time.
        swapCursor(c);
    }

    protected abstract void bindViewHolder(VH holder, Cursor cursor);

    /**
     * <p>
     * Called when the content of the cursor changes. The default implementation does nothing.
     * </p>
     */
    protected void onContentChanged() {
        // default implementation does nothing
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        this.filterQueryProvider= filterQueryProvider;
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     * Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one or if the given new Cursor is
     * the same instance as the previously set Cursor.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // For the same instance nothing changes and null comes back, so changeCursor never closes
        // the cursor in use.
        if(newCursor==cursor) {
            return null;
        } else {
            Cursor oldCursor=cursor;
            if(oldCursor!= null && dataSetObserver!= null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }

            cursor= newCursor;
            if(newCursor!= null) {
                if(dataSetObserver!= null) {
                    cursor.registerDataSetObserver(dataSetObserver);
                }

                // Throws if the new cursor lacks idColumnName. By then it is already stored and
                // has the observer.
                idColumnIndex= cursor.getColumnIndexOrThrow(idColumnName);
                dataValid= true;
                notifyDataSetChanged();
            } else {
                idColumnIndex= -1;
                dataValid= false;
                notifyDataSetChanged();
            }

            return oldCursor;
        }

    }

    /**
     * <p>
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be closed.
     * </p>
     */
    public void changeCursor(Cursor cursor) {
        Cursor old= swapCursor(cursor);
        if(old!= null) {
            old.close();
        }

    } // end of changeCursor

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if(dataValid && cursor!= null) {
            return cursor.getCount();
        } else {
            return 0;
        }

    } // end of getItemCount

    @Override
    public Filter getFilter() {
        if(filter== null) {
            filter= new CursorFilter(this);
        }

        return filter;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A null cursor converts to an empty string.
        return cursor == null?"":cursor.toString();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Without a provider, filtering returns the current cursor, and publishResults then skips
        // it as unchanged.
        return filterQueryProvider != null?filterQueryProvider.runQuery(constraint): cursor;

    }

    @Override
    public long getItemId(int position) {
        if(dataValid && cursor!= null) {
            // -1 means invalid data or a position the cursor cannot reach.
            return cursor.moveToPosition(position) ? cursor.getLong(idColumnIndex): -1;
        } else {
            return -1;
        }

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding needs valid data and a reachable position. Both cases throw instead of binding a
        // wrong row.
        if(!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if(!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn\'t move cursor to position " + position);
        } else {
            bindViewHolder(holder, cursor);
        }

    } // end of onBindViewHolder

    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // new Handler() uses the creating thread's Looper. That thread must have one, and
            // onChange runs on it.
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            CursorRecyclerAdapter.this.onContentChanged();
        }

    } // end of inner class CursorContentObserver

}
