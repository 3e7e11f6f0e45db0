/*
 * Checks that the files a field names can be read. The field value and the second file name
 * (altValue) are each appended to basePath with no separator added, so basePath must end with one.
 * Each path is then checked with FileUtils.isReadableFile, and an unreadable file gives the
 * invalidPath error.
 */
package app.validation

import android.text.InputFilter
import com.draribex.qmbform.descriptor.RowDescriptor
import com.draribex.qmbform.descriptor.ValidationError
import com.welrotix.form.R
import app.util.FileUtils
import com.draribex.qmbform.validation.FieldValidator

class FilePathValidator(private val basePath: String) : FieldValidator {

    /**
     * Adds no input filters to the field.
     */
    override val filters: Array<InputFilter>?
        get() = null

    override fun validate(descriptor: RowDescriptor<*>): ValidationError? {
        var error: ValidationError? = null
        val value = descriptor.value()
        // A null or non-string value is skipped here and never reported.
        if (value.getValue() != null && value.getValue() is String) {
            val fileName = value.getValue() as String
            val path = basePath + fileName
            // The length check only fails when both basePath and the value are empty.
            if (path.length > 0 && !FileUtils.isReadableFile(path)) {
                error = ValidationError(descriptor, R.string.invalidPath)
            }
        }

        // A path error is returned at once and takes precedence over any error from the value
        // check.
        val altFileName = descriptor.altValue
        // A null or empty altValue is not checked.
        if (altFileName != null && !altFileName.isEmpty()) {
            val path = basePath + altFileName
            if (path.length > 0 && !FileUtils.isReadableFile(path)) {
                return ValidationError(descriptor, R.string.invalidPath)
            }
        }
        return error
    }
}
