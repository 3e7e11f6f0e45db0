/*
 * Fetches company information for a token through a SOAP call and wraps the outcome in a
 * ServiceResult. The call object is built first, and then a connectivity check decides whether it
 * runs. Error codes tell the cases apart: -700 means no network, -1 means a reply that is not a
 * SoapPrimitive, and -500 means a thrown exception.
 */
package app.form.request

import android.content.Context
import app.response.ServiceResult
import app.soap.CompanyInfoCall
import app.util.ConnectionChecker
import com.welrotix.utilities.SystemUtils
import org.ksoap2.serialization.SoapPrimitive

class CompanyInfoService(private val context: Context) {

    private val baseUrl = "http://sso.vendor.example/"
    private val secureBaseUrl = "https://sso.vendor.example/"
    private val serviceName = "ssoAzureAD.asmx"
    private val methodName = "GetCompanyInfo"
    private val paramNames = arrayOf("token")

    fun fetchCompanyInfo(token: String): ServiceResult {
        SystemUtils.logCall()
        var result = ServiceResult()
        // The single value pairs by position with the single "token" parameter name.
        val values = arrayOf(token)
        val getCompanyInfo = CompanyInfoCall(
            baseUrl, secureBaseUrl, methodName,
            serviceName, paramNames, values, context
        )
        // The call object already exists here, so it is constructed even when the device is
        // offline and the call never runs.
        if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
            // -700: no network connection
            result = ServiceResult(errorCode = -700)
        } else {
            try {
                val soapResult = getCompanyInfo.execute()
                // Only a SoapPrimitive result becomes data; any other result, including null, is reported
                // as -1.
                if (soapResult is SoapPrimitive) {
                    result.data = soapResult
                } else {
                    result.errorCode = -1
                }
            } catch (e: Exception) {
                // The exception is stored with the code so callers can inspect the cause, and data
                // stays unset on this path.
                result.errorCode = -500
                result.exception = e
            }
        }
        return result
    }
}
