package app.validation

import android.text.InputFilter
import com.draribex.qmbform.descriptor.RowDescriptor
import com.draribex.qmbform.descriptor.ValidationError
import com.welrotix.form.R
import app.util.FileUtils
import com.draribex.qmbform.validation.FieldValidator

class PrefixedIbanValidator(private val basePath: String) : FieldValidator {

    override val filters: Array<InputFilter>?
        get() = null

    override fun validate(descriptor: RowDescriptor<*>): ValidationError? {
        var err1: ValidationError? = null
        val v = descriptor.value()
        // A null or non-string value is skipped here and never reported.
        if (v.getValue() != null && v.getValue() is String) {
            val vs = v.getValue() as String
            val ib = basePath + vs
            // The length check only fails when both basePath and the value are empty.
            if (ib.length > 0 && !FileUtils.isReadableFile(ib)) {
                err1 = ValidationError(descriptor, R.string.invalidPath)
            }
        }

        // A path error is returned at once and takes precedence over any error from the value
        // check.
        val vv = descriptor.path()
        if (vv != null && !vv.isEmpty()) {
            val ib = basePath + vv
            if (ib.length > 0 && !FileUtils.isReadableFile(ib)) {
                return ValidationError(descriptor, R.string.invalidPath)
            }
        }
        return err1
    }
}
