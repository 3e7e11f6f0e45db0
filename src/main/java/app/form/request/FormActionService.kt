/*
 * Runs a server-side special action for a pressed form field, sending the login details, the
 * form's data and the field name as SOAP parameters. The values come from the shared formEngine's
 * loginInfo and pair with paramNames by position. When offline, the result gets -700 and a
 * localized message. A thrown exception also gives -700, but it carries the exception and no
 * message. On success, the reply is stored unchecked along with the form's templateId.
 */
package app.form.request

import android.content.Context
import app.soap.FormActionCall
import app.soap.SoapCallBase
import com.welrotix.form.R
import com.welrotix.form.model.Form
import com.welrotix.form.ui.helpers.BaseApplication
import app.response.FormResult
import app.util.ConnectionChecker
import com.welrotix.utilities.SystemUtils

class FormActionService(private val context: Context) : SoapCallBase() {

    private val specialActionName = "accionesEspeciales"
    private val companyParam = "empresa"
    private val userParam = "usuario"
    private val passwordParam = "password"
    private val formParam = "formulario"
    private val fieldNameParam = "NombreCampoPulsado"
    private val paramNames = arrayOf<String?>(
        companyParam, userParam,
        passwordParam, formParam,
        fieldNameParam
    )

    fun performSpecialAction(form: Form, fieldName: String): FormResult {
        SystemUtils.logCall()
        var result = FormResult()
        val loginInfo = BaseApplication.formEngine.loginInfo
        val formData = form.formData
        // The order must match paramNames: login goes with empresa, user with usuario, password,
        // formData with formulario, and fieldName with NombreCampoPulsado.
        val values = arrayOf<Any?>(
            loginInfo.login, loginInfo.user,
            loginInfo.password, formData, fieldName
        )
        val formActionCall = FormActionCall(
            "http://form.vendor.example/", "https://formws.vendor.example/", specialActionName,
            "mobile.asmx", paramNames, values, context
        )

        if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
            // -700: no network connection
            result = FormResult(-700)
            result.setMessage(context.getString(R.string.comm_error_no_connection))
        } else {
            try {
                val soapResult = formActionCall.execute()
                // This is set only after execute returns, so a result from a failed call carries
                // no templateId.
                result.templateId = form.templateId
                result.response = soapResult
            } catch (e: Exception) {
                // This uses the same code as the offline case, so only the presence of the
                // exception tells the two apart.
                result.errorCode = -700
                result.exception = e
            }
        }
        return result
    }
}
