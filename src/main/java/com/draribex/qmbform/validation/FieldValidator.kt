/*
 * Contract between rows and their rules: RowDescriptor.getErrors runs validate only on filled
 * values and collects each non-null result.
 */
package com.draribex.qmbform.validation

import android.text.InputFilter
import com.draribex.qmbform.descriptor.RowDescriptor
import com.draribex.qmbform.descriptor.ValidationError

/**
 * A rule of a row: the input filters its text field gets and the check of its value (null when
 * the value passes). Java validators give getInputFilters(), Kotlin ones the filters property.
 */
interface FieldValidator {

    val filters: Array<InputFilter>?
        get() = null

    /**
     * Overriding either member is enough, since this default reads the property and the property
     * defaults to null.
     */
    fun getInputFilters(): Array<InputFilter>? = filters

    fun validate(descriptor: RowDescriptor<*>): ValidationError?
}
