/*
 * Runs list filtering through a CursorSource. performFiltering, on the Filter's worker thread,
 * asks the source for a cursor that matches the constraint and reports its row count.
 * publishResults, back on the main thread, then hands that cursor to the source's changeCursor.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

/**
 * <p>
 * Filter that delegates querying, string conversion and cursor swapping to a {@link CursorSource}.
 * </p>
 */
class CursorFilter extends Filter {
    CursorSource cursorSource;

    CursorFilter(CursorSource cursorSource) {
        this.cursorSource= cursorSource;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return cursorSource.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor= cursorSource.runQuery(constraint);
        FilterResults results= new FilterResults();
        if(cursor!= null) {
            results.count= cursor.getCount();
        } else {
            cursor= null;
            results.count= 0;
        }

        results.values= cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor= cursorSource.getCursor();
        // A null result leaves the shown cursor in place, and the same instance is not passed back
        // to changeCursor.
        if(results.values!= null && results.values!= oldCursor) {
            cursorSource.changeCursor((Cursor) results.values);
        }
    }

}
