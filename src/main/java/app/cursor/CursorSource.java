/*
 * Gives CursorFilter the current cursor, the query for a constraint, row-to-text conversion and
 * cursor replacement.
 */
package app.cursor;

import android.database.Cursor;

interface CursorSource {
    Cursor getCursor();
    CharSequence convertToString(Cursor cursor);
    Cursor runQuery(CharSequence constraint);
    void changeCursor(Cursor cursor);
}
