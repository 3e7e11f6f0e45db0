package app.session;

import app.async.AsyncResult;

public interface SessionSource {
    String getSessionId();

    AsyncResult<String> getItems();

    void setListener(SessionSource.Listener listener);

    /**
     * Declares no methods, so setListener only registers the object.
     */
    interface Listener {
    }
}
