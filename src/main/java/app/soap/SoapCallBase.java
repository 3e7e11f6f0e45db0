/*
 * Builds one SOAP 1.1 call with ksoap2 and sends it over HTTP. The server address comes from
 * shared preferences when it is set, and otherwise from the request's own base URL; that address
 * is joined with the service file. The SOAP action is the namespace directly followed by the
 * method name. Subclasses decide how to type the returned result.
 */
package app.soap;

import android.content.Context;
import android.preference.PreferenceManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Base of the SOAP requests and of the calls they make. A call sends methodName with one parameter
 * per name, in order, to the service file of the form server, and returns the operation's result.
 */
public class SoapCallBase {
    /**
     * The setting (default shared preferences) that holds the form server's address, such as
     * "http://127.0.0.1:8080/". When it is empty the address the request names is used.
     */
    public static final String SERVER_URL_SETTING = "server_url";
    /**
     * 60000 ms, that is one minute, passed to HttpTransportSE as its timeout.
     */
    private static final int TIMEOUT_MS = 60000;

    protected Context context;

    private String namespace;
    private String secureBaseUrl;
    private String methodName;
    private String serviceFile;
    private String[] parameterNames;
    private Object[] parameterValues;

    /**
     * Leaves every field null, and call() dereferences them, so only objects built with the
     * seven-argument constructor can send.
     */
    public SoapCallBase() {
    }

    protected SoapCallBase(String namespace, String secureBaseUrl, String methodName, String serviceFile,
                           String[] parameterNames, Object[] parameterValues, Context context) {
        this.namespace = namespace;
        this.secureBaseUrl = secureBaseUrl;
        this.methodName = methodName;
        this.serviceFile = serviceFile;
        this.parameterNames = parameterNames;
        this.parameterValues = parameterValues;
        this.context = context;
    }

    /** The base address of the form server: the setting, or else the one the request names. */
    public static String getServerUrl(Context context, String requestUrl) {
        String setting = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_SETTING, "");
        return setting.isEmpty() ? requestUrl : setting;
    }

    /** Sends the call; the result is a SoapObject, or a SoapPrimitive when the operation returns a plain value. */
    public Object call() throws Exception {
        SoapObject request = new SoapObject(namespace, methodName);
        // Names and values are parallel arrays: a values array shorter than the names throws
        // ArrayIndexOutOfBoundsException, and any extra values are ignored.
        for (int i = 0; i < parameterNames.length; i++) {
            request.addProperty(parameterNames[i], parameterValues[i]);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 write the request in the form that .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String baseUrl = getServerUrl(context, secureBaseUrl);
        // A slash is added only when the base lacks one: a base ending in "8080" plus
        // "mobile.asmx" gives "8080/mobile.asmx", and a base that ends in "/" is used as it is.
        HttpTransportSE transport = new HttpTransportSE(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + serviceFile, TIMEOUT_MS);
        transport.call(namespace + methodName, envelope);
        return envelope.getResponse();
    }
}
