package com.brinerex.mobizines.j2me.sync;

/**
 * Told by SyncManager how a sync ended.
 */
public interface SyncCallback {
    void onSyncSucceeded();

    void onSyncFailed();
}
