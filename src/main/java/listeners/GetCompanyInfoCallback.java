/*
 * Receives the company login found for a sign-in token, or learns that there was no network or an
 * error with its message.
 */
package listeners;

/**
 * Told the company of a Microsoft sign-in token (GetCompanyInfoTask).
 */
public interface GetCompanyInfoCallback {
    void onSuccess(String commLogin);

    void onNoNetwork();

    void onError(String errorMsg);
}
