/*
 * Keeps a list of searchable items, shows their titles through a plain ArrayAdapter, and replaces
 * the drop-down with a dialog built from the current items, title, colour and cancel text.
 */
package com.welrotix.searchablespinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner over the titles of its items. A tap opens a SearchableDialog over them instead of the
 * drop-down; the item picked there becomes the selection.
 */
class SearchableSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    private var items: List<SearchableItem> = emptyList()
    private var dialogTitle = ""
    private var dialogMainColor: Int? = null
    private var cancelButtonText = ""

    fun setItems(items: List<SearchableItem>) {
        this.items = items
        // The adapter lists the titles in item order, so a position from the dialog's callback
        // passes straight to setSelection.
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items.map { it.title })
    }

    fun setDialogTitle(title: String?) {
        dialogTitle = title ?: ""
    }

    fun setDialogMainColor(color: Int) {
        dialogMainColor = color
    }

    fun setDialogCancelButtonText(text: String?) {
        cancelButtonText = text ?: ""
    }

    override fun performClick(): Boolean {
        // A disabled or empty spinner does nothing, and returning true consumes the click either
        // way, so the drop-down never opens.
        if (isEnabled && items.isNotEmpty()) {
            SearchableDialog(context, items, dialogTitle, { _, position -> setSelection(position) },
                cancelButtonText, dialogMainColor, true, selectedItemPosition).show()
        }
        return true
    }
}
