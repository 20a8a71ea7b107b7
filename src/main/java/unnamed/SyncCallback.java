/*
 * One method without arguments; no result or error passes through it.
 */
package unnamed;

/**
 * Told by SyncTask2 when a sync has finished successfully.
 */
public interface SyncCallback {

    void onSuccess();
}
