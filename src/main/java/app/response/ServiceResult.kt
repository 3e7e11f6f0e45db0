/*
 * A mutable holder that the caller fills in: errorCode starts at 0 unless one is given, while data
 * and exception start as null.
 */
package app.response

import org.ksoap2.serialization.SoapPrimitive

/**
 * The outcome of the sign-in service's GetCompanyInfo: the company code (data) on success, else an
 * error code (-1 token refused, -500 failed call, -700 no network) and the exception.
 */
class ServiceResult(var errorCode: Int = 0) {
    var data: SoapPrimitive? = null
    var exception: Exception? = null
}
