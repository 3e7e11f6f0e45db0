/*
 * Pairs a numeric id with the title that the dialog shows and searches.
 */
package com.welrotix.searchablespinner

data class SearchableItem(
    var id: Long,
    var title: String
)
