/*
 * Backs a searchable spinner. The caller's list is cast, not copied, and it supplies every row,
 * the count and the ids. The filter gathers matching items into a separate list and tells
 * observers to refresh. Each row is a single text view inflated from a configured layout. The row
 * at the chosen position is painted in the selection color and every other row is white.
 */
package com.welrotix.searchablespinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale

class SearchableSpinnerAdapter(context: Context, objects: List<SearchableItem>, private var selectedPosition: Int) :
    ArrayAdapter<SearchableItem>(context, android.R.layout.simple_spinner_dropdown_item) {

    /**
     * Rebuilt on every filter pass and exposed so callers can read the matches, while the count
     * and the rows still come from items.
     */
    val filteredItems = mutableListOf<SearchableItem>()
    private val searchFilter = SearchFilter()

    inner class SearchFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            filteredItems.clear()
            for (i in items.indices) {
                // The title is lowercased with a fixed locale but the constraint is used as given,
                // so the title Madrid matches mad but not Mad.
                if (items[i].title.lowercase(Locale.ENGLISH).contains(constraint)) {
                    filteredItems.add(items[i])
                }
            }
            val filterResults = FilterResults()
            filterResults.values = filteredItems
            filterResults.count = filteredItems.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // When nothing matches, the data set is invalidated instead of reported as changed.
            if (results.count > 0)
                notifyDataSetChanged()
            else
                notifyDataSetInvalidated()
        }

    }

    /**
     * This is the same list object the caller passed, so later changes to it show up here.
     */
    val items: MutableList<SearchableItem> = objects as MutableList<SearchableItem>

    override fun getItem(position: Int): SearchableItem {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun getFilter(): Filter {
        return searchFilter
    }

    override fun getView(position: Int, rowView: View?, parent: ViewGroup): View {
        var vi = rowView
        if (vi == null) {
            val inflater = LayoutInflater.from(context)
            // A row is inflated only when the list view has no recycled row to reuse.
            vi = inflater.inflate(MiscResourceIds.itemLayoutId, parent, false)
        }
        // Assumes the root of the configured layout is a TextView.
        val itemName = vi as TextView

        // highlight the selected item
        itemName.text = items[position].title
        val colorRes = if (position == selectedPosition)
            SpinnerStyleIds.selectedItemColorId
        else
            android.R.color.white

        itemName.setBackgroundColor(
            ContextCompat.getColor(
                context,
                colorRes
            )
        )

        return vi
    }
}
