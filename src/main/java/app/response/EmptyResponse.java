/*
 * Result type for calls whose reply carries no payload: parsing only logs the call, so callers
 * rely on the result code and error fields.
 */
package app.response;

import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import app.soap.BaseResponse;

public class EmptyResponse extends BaseResponse {

    public EmptyResponse() {
    }

    public EmptyResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        SystemUtils.Companion.logMethodCall();
    }
}
