/*
 * Formats dates as full day-month-year timestamps or as compact yyyyMMdd strings.
 */
package com.welrotix.utilities

import java.text.SimpleDateFormat
import java.util.Date

fun Date.formatDateTime(): String =
    SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(this)

fun Date.formatCompactDate(): String =
    SimpleDateFormat("yyyyMMdd").format(this)
