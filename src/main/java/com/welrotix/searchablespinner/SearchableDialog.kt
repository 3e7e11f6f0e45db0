/*
 * Builds and shows an AlertDialog with an optional title, a search box, a list of items and an
 * optional dismiss button. show() inflates the layout, fills the list through a
 * SearchableSpinnerAdapter and wires the listeners, so listView and searchListAdapter exist only
 * after it runs. Typing rebuilds the adapter with the items whose titles contain the query. A
 * click maps the tapped row's text back to an index in items, stores it in selectedIndex and
 * selectedItem, passes both to listener and dismisses the dialog.
 */
package com.welrotix.searchablespinner

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.welrotix.form.R

class SearchableDialog(
    var context: Context,
    var items: List<SearchableItem>,
    private var title: String,
    var listener: (item: SearchableItem, position: Int) -> Unit,
    private var cancelButtonText: String,
    private var mainColor: Int?,
    private var onlyLightTheme: Boolean,
    var selectedPosition: Int
) {

    /**
     * Set by show(); reading either one before that throws UninitializedPropertyAccessException.
     */
    lateinit var listView: ListView
    lateinit var searchListAdapter: SearchableSpinnerAdapter

    private lateinit var alertDialog: AlertDialog

    private val logTag = "SearchableDialog"

    /**
     * Stays 0 and null until a row is clicked.
     */
    var selectedIndex: Int = 0
    var selectedItem: SearchableItem? = null

    fun show() {

        val style = if (onlyLightTheme) R.style.Theme_AppCompat_Light_Dialog_Alert
        else R.style.Theme_AppCompat_Dialog_Alert

        // The style is applied to the caller's context as well as to the wrapper the builder uses.
        context.setTheme(style)
        val alertDialog = AlertDialog.Builder(ContextThemeWrapper(context, style))

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.custom_dialog, null)

        val dismissDialog = view.findViewById<TextView>(R.id.dismiss_button)
        val titleView = view.findViewById<TextView>(R.id.title_text)
        if (title.isNotBlank())
            titleView.text = title
        else
            titleView.visibility = View.GONE
        listView = view.findViewById(R.id.listView)
        val editText = view.findViewById<EditText>(R.id.editText)

        searchListAdapter = SearchableSpinnerAdapter(context, items, selectedPosition)
        listView.adapter = searchListAdapter
        // Scrolls the list so the preselected row is in view.
        listView.setSelection(selectedPosition)

        alertDialog.setView(view)
        this.alertDialog = alertDialog.create()
        this.alertDialog.setCancelable(true)

        listView.setOnItemClickListener { _, selectedItem, _, _ ->
            for (i in 0 until items.size) {
                // Rows are matched by their text, ignoring case; with duplicate titles the last
                // match wins, so "Apple" and "apple" both resolve to index 1.
                if ((selectedItem as TextView).text.toString().equals(items[i].title, ignoreCase = true)) {
                    this.selectedIndex = i
                    this.selectedItem = items[this.selectedIndex]
                }
            }
            // An exception from the listener is logged, and the dialog still dismisses.
            try {
                listener(this.selectedItem!!, this.selectedIndex)
            } catch (e: Exception) {
                Log.e(logTag, e.message ?: e.toString())
            }
            this.alertDialog.dismiss()
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val list = ArrayList<SearchableItem>()
                for (item in items) {

                    // Both sides are lowercased and trimmed of characters up to space, so " Ap "
                    // matches "Grape", and an empty query keeps every item.
                    if (item.title.lowercase().trim { it <= ' ' }
                            .contains(editText.text.toString().lowercase().trim { it <= ' ' }, false)) {
                        list.add(item)
                    }
                }
                // selectedPosition still refers to the unfiltered items list.
                searchListAdapter = SearchableSpinnerAdapter(context, list, selectedPosition)

                listView.adapter = searchListAdapter
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        if ((cancelButtonText.isNotBlank())) {
            dismissDialog.text = cancelButtonText
            if (mainColor != null)
                // A single empty state set means the tint applies in every state.
                dismissDialog.backgroundTintList = ColorStateList(arrayOf(IntArray(0)), intArrayOf(mainColor!!))
            dismissDialog.setOnClickListener { this.alertDialog.dismiss() }
        } else
            dismissDialog.visibility = View.GONE

        this.alertDialog.show()
    }
}
