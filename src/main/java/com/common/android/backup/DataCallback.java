/*
 * Single-method callback that is handed a user ID through onDataSynced.
 */
package com.common.android.backup;

public interface DataCallback {
	void onDataSynced(String userId);
}
