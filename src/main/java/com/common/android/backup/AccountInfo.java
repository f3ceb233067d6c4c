/*
 * Immutable holder that pairs an account, a user ID and an app package name. All three fields are
 * set once in the constructor and are only read after that.
 */
package com.common.android.backup;

// Accounts/<md5(account)>/<md5(package)> = userId
public class AccountInfo {
	private String account;
	private String userID;
	private String appPkgName;

	public AccountInfo(String account, String userID, String appPkgName) {
		this.account = account;
		this.userID = userID;
		this.appPkgName = appPkgName;
	}

	public String getAccount() {
		return account;
	}

	public String getUserID() {
		return userID;
	}

	public String getAppPkgName() {
		return appPkgName;
	}
}
