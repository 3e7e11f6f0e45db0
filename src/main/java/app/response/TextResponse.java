/*
 * Response type that reads nothing from the SOAP reply; its message is only set by callers through
 * setMessage.
 */
package app.response;

import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import app.soap.BaseResponse;

public class TextResponse extends BaseResponse {
    /**
     * Independent of the result code passed to the int constructor.
     */
    private int code;
    private String message;

    public TextResponse() {

    }

    public TextResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        SystemUtils.Companion.logMethodCall();
    }


    public String getMessage() {
        return message;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
