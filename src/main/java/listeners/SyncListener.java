/*
 * Has a single callback with no arguments, so the listener learns only that the sync is over, not
 * how it went.
 */
package listeners;

/**
 * Told when a full sync (SyncTask) has ended.
 */
public interface SyncListener {
    void onSyncFinished();
}
