/*
 * Contract for a source exposing a session id, an asynchronous items task and listener
 * registration.
 */
package app.session;

import com.google.android.gms.tasks.Task;

public interface SessionSource {
    String getSessionId();

    Task<String> getItems();

    void setListener(SessionSource.Listener listener);

    interface Listener {
    }
}
