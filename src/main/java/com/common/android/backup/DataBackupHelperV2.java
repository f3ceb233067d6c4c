/*
 * Static pass-through that forwards getInstance and reset unchanged to DataBackupHelper.
 */
package com.common.android.backup;

// DataBackupHelper的另一个入口
public class DataBackupHelperV2 {

	public static DataBackupHelper getInstance() {
		return DataBackupHelper.getInstance();
	}

	public static void reset() {
		DataBackupHelper.reset();
	}
}
