/*
 * Mutable holder of a profile string and a boxed timestamp. The no-argument constructor leaves
 * both fields null until the setters run, and the Long timestamp may stay null.
 */
package com.common.android.backup;

// Firebase: User/<userId>
public class BackupRecord {
	private String profile;
	private Long timestamp;

	public BackupRecord() {
	}

	public BackupRecord(String profile, Long timestamp) {
		this.profile = profile;
		this.timestamp = timestamp;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
