/*
 * Runs one sign-in service request through SoapCallBase.call and returns the answer untouched, so
 * callers must check whether they got a SoapPrimitive or a SoapObject.
 */
package app.soap;

import android.content.Context;

/**
 * A call to the sign-in service, whose answer is a plain value (a SoapPrimitive) or, when the
 * service refuses, a structure.
 */
public class CompanyInfoCall extends SoapCallBase {

    public CompanyInfoCall(String namespace, String secureBaseUrl, String methodName, String serviceFile,
                           String[] parameterNames, Object[] parameterValues, Context context) {
        super(namespace, secureBaseUrl, methodName, serviceFile, parameterNames, parameterValues, context);
    }

    public Object execute() throws Exception {
        return call();
    }
}
