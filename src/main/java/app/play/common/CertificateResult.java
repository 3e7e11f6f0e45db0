/*
 * Carries the outcome of a certificate check, either as a shared success value or as a failure
 * with a message and an optional cause that can be logged on demand.
 */
package app.play.common;

import android.util.Log;

class CertificateResult {
    /**
     * All successes share this one instance, whose message and cause are null, so its fields must
     * never change.
     */
    private static final CertificateResult SUCCESS = new CertificateResult(true, null, null);
    final boolean success;
    final String message;
    final Throwable cause;

    CertificateResult(boolean success, String message, Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    static CertificateResult getSuccessResult() {
        return SUCCESS;
    }

    static CertificateResult failure(String message) {
        return new CertificateResult(false, message, null);
    }

    static CertificateResult failureWithCause(String message, Throwable cause) {
        return new CertificateResult(false, message, cause);
    }

    String getMessage() {
        return this.message;
    }

    final void logIfFailed() {
        // Logs only failures, and only when debug logging is enabled for this tag. Successes never
        // reach the log.
        if (!this.success && Log.isLoggable("GoogleCertificatesRslt", Log.DEBUG)) {
            if (this.cause != null) {
                Log.d("GoogleCertificatesRslt", this.getMessage(), this.cause);
                return;
            }
            Log.d("GoogleCertificatesRslt", this.getMessage());
        }
    }
}
