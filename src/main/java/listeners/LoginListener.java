/*
 * Receives the result of a sign-in: the login, the user and the company properties on success, or
 * one of the error paths.
 */
package listeners;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.User;

/**
 * The login screen's side of a sign-in (LoginTask).
 */
public interface LoginListener {
    void onLoginSuccess(LoginInfo loginInfo, User user, CompanyProperties companyProperties);

    /** The server refused the company, user or password. */
    void showLoginError();

    /** The server could not be reached (no network or a failed call). */
    void onLoginResult(LoginInfo loginInfo);

    /**
     * Carries the error text of a failed communication for the screen to show.
     */
    void showCommError(String commErrorMessage);
}
