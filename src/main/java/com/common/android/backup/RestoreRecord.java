/*
 * Tracks manual restores within a window: the time of the first restore and a running count, from
 * which canRestore decides whether another restore is allowed.
 */
package com.common.android.backup;

// Firebase: ManualResotreInfo/<userId>, 每周最多手动恢复3次
public class RestoreRecord {
	private long firstrstoretime;
	private int restorecount;

	public RestoreRecord() {
	}

	public long getFirstrstoretime() {
		return firstrstoretime;
	}

	public void setFirstrstoretime(long time) {
		this.firstrstoretime = time;
	}

	public int getRestorecount() {
		return restorecount;
	}

	public void setRestorecount(int count) {
		this.restorecount = count;
	}

	public boolean overOneWeek() {
		return System.currentTimeMillis() - firstrstoretime >= 7L * 24 * 60 * 60 * 1000;
	}

	public boolean canRestore() {
		// With restorecount at 3, a restore is allowed again only after 7 days (604800000 ms) have
		// passed since firstrstoretime.
		return overOneWeek() || restorecount < 3;
	}
}
