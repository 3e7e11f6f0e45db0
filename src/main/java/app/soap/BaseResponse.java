/*
 * Reads the common head of every SOAP reply and leaves the operation's own fields to subclasses.
 * handleResponse parses the code, copies the message and transaction texts, and then runs the
 * abstract parseResponse only for codes 0, -500 and -501; other codes leave the subclass fields
 * untouched. Failures on the client side skip parsing and are recorded through the setters
 * instead.
 */
package app.soap;

import org.ksoap2.serialization.SoapObject;

/**
 * The outcome of a request: the result code (0 success, -1 invalid credentials, -500/-501
 * rejected; -400, -650, -700 and -800 are set by the client), the error message, the exception of
 * a failed call and the operation name. Every result carries "codigo" and "mensaje"; the server
 * names the transaction of a created form in "idTransaccion".
 */
public abstract class BaseResponse {
    private int resultCode;
    private String errorMessage = "";
    private Exception exception;
    private String operationName = "";

    /** Reads the operation's own fields; runs only after the code has been read. */
    protected abstract void parseResponse(SoapObject data);

    /** The result of FormActionCall.call(). */
    public void parseResponse(Object result) {
        handleResponse((SoapObject) result);
    }

    /** Sets the code and message first; the body is read on success, and on a rejection, which carries data too. */
    public void handleResponse(SoapObject data) {
        // A missing codigo counts as "0", which is success; text that is not a whole number throws
        // NumberFormatException before any field changes.
        resultCode = Integer.parseInt(data.getPropertySafelyAsString("codigo", "0").trim());
        errorMessage = text(data, "mensaje");
        operationName = text(data, "idTransaccion");
        if (resultCode == 0 || resultCode == -500 || resultCode == -501) {
            parseResponse(data);
        }
    }

    private static String text(SoapObject data, String name) {
        Object value = data.hasProperty(name) ? data.getProperty(name) : null;
        return value instanceof SoapObject || value == null ? "" : value.toString().trim();
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    /**
     * getCode, getResultCode and getErrorCode all read the same field, and both setters write that
     * field.
     */
    public int getCode() {
        return resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getErrorCode() {
        return resultCode;
    }

    public void setErrorCode(int errorCode) {
        this.resultCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getOperationName() {
        return operationName;
    }
}
