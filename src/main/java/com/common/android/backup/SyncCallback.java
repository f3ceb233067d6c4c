/*
 * Tells a caller that sync has ended, whether or not data was copied.
 */
package com.common.android.backup;

public interface SyncCallback {
	void onSyncFinished();
}
