/*
 * Reports the outcome of an operation: onSuccess, or onFailure with an error string.
 */
package com.common.android.backup;

public interface StatusListener {
	void onSuccess();

	void onFailure(String error);
}
