/*
 * Builds the logged-in User and the CompanyProperties from the same SOAP login reply, passing the
 * context to User. The int constructor serves error results and leaves the context, user and
 * properties null.
 */
package app.response;

import android.content.Context;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.User;

import org.ksoap2.serialization.SoapObject;

import app.soap.BaseResponse;

public class LoginResponse extends BaseResponse {

    // Passed to the User built from the response
    private Context context = null;

    private CompanyProperties companyProperties = null;
    private User user = null;

    public LoginResponse(Context context) {
        this.context = context;
    }

    public LoginResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        // When built with the int constructor, context is still null here.
        user = new User(data, context);

        companyProperties = new CompanyProperties(data);
    }

    public CompanyProperties getCompanyProperties() {
        return companyProperties;
    }

    public User getUser() {
        return user;
    }

}
