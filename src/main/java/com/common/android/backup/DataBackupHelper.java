/*
 * Keeps one profile string in SharedPreferences and mirrors it to Firebase Realtime Database so
 * another install can bring it back. A lazily built singleton picks the prefs file and database
 * nodes, then makes sure a random userId exists. backup first writes the timestamp, the encrypted
 * profile and the userId locally. It then writes an account-to-userId entry and a per-user record
 * of profile and timestamp to the server. sync and restore both end in syncFromServer, which reads
 * the user's record once and replaces local data when the timestamps allow it; restore first
 * checks and updates a per-user quota record.
 */
package com.common.android.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.ads.tools.TLog;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DataBackupHelper {
	/**
	 * Built by getInstance and dropped by reset. Each rebuild reads the prefs and the database
	 * nodes again.
	 */
	private static DataBackupHelper instance;
	private FirebaseDatabase database;
	private DatabaseReference accountsRef;
	private DatabaseReference userRef;
	private DatabaseReference manualRestoreRef;
	/**
	 * Keys inside the prefs file: backup time as a long in epoch milliseconds, the encrypted
	 * profile, and the userId.
	 */
	private String timestampKey = "t";
	private String profileKey = "v";
	private String userIdKey = "u";
	private String packageName = null;
	private String userId = null;
	private SyncCallback syncCallback;
	/**
	 * Set false when sync starts. It becomes true when sync finds no account, when it finds no
	 * userId for the account, or when any read in syncFromServer returns through onDataChange.
	 */
	private boolean syncFinished = false;
	private String account = null;
	private String backupPath = null;
	private String bakHash = null;
	/**
	 * Replaced with the test name in debug builds. It must be set before readUserId runs in the
	 * constructor, because every prefs read and write uses it.
	 */
	private String prefsName = "userSys";
	private StatusListener listener;

	/**
	 * Needs CustomActivityManager to already hold the application context, since packageName, the
	 * prefs name and the three database references are all fixed here.
	 */
	private DataBackupHelper() {

		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		packageName = ctx.getApplicationInfo().packageName;
		account = getCurrentAccount();
		database = FirebaseDatabase.getInstance();

		DatabaseReference root = database.getReference("Android");

		// In a debug build, as reported by Utils.isDebug, the same three nodes sit under an extra
		// ZZTest child, and a separate prefs file keeps test data apart.
		if(!Utils.isDebug(ctx)) {
			accountsRef = root.child("Accounts");
			userRef = root.child("User");
			manualRestoreRef = root.child("ManualResotreInfo");

			// The file name is the package name encrypted with its own second half as the key
			// text. For example, a 20-character package name gives its last 10 characters as the
			// key text.
			backupPath = Environment.getExternalStorageDirectory() + "/.DataBackup/"
					+ CryptoUtils.encryptHex(packageName.substring(packageName.length() / 2), packageName);
			bakHash = CryptoUtils.md5("BAK");
		}else {
			prefsName = "userSysTest";
			root = root.child("ZZTest");
			accountsRef = root.child("Accounts");
			userRef = root.child("User");
			manualRestoreRef = root.child("ManualResotreInfo");

			backupPath = Environment.getExternalStorageDirectory() + "/.DataBackupTest/"
					+ CryptoUtils.encryptHex(packageName.substring(packageName.length() / 2), packageName);
			bakHash = CryptoUtils.md5("BAK");
		}

		// readUserId also sets the field. A stored id that is null, empty or "null" is replaced by
		// a fresh UUID and saved.
		userId = readUserId();
		if (isNullUserId(userId)){
			userId = UUID.randomUUID().toString();
			saveValue(userIdKey, userId);
		}
		// apply updates the in-memory prefs at once, so this second read already returns the id
		// just saved.
		updateAnalyticsUserId(readUserId());
	}

	/**
	 * Double-checked creation, so the lock is taken only while no instance exists yet.
	 */
	public static DataBackupHelper getInstance() {
		if (instance == null) {
			synchronized (DataBackupHelper.class) {
				if (instance == null) {
					instance = new DataBackupHelper();
				}
			}
		}

		return instance;
	}

	/**
	 * Empty ids are ignored. Otherwise the id becomes both the field and the Firebase Analytics
	 * user id, which is how sync adopts an id found under the account.
	 */
	private void updateAnalyticsUserId(String userId) {
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		if (!TextUtils.isEmpty(userId) && ctx != null) {
			this.userId = userId;
			FirebaseAnalytics.getInstance(ctx).setUserId(this.userId);
		}
	}

	public StatusListener getListener() {
		return listener;
	}

	/**
	 * Side effect: this overwrites the userId field with the stored value, which is null when
	 * nothing has been saved.
	 */
	public String readUserId() {
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		userId = sp.getString(userIdKey, null);
		return userId;
	}

	/**
	 * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required. The
	 * account type list limits the screen to Google accounts.
	 */
	public void openAddAccountSettings(){
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
		ctx.startActivity(intent);
	}

	public boolean hasAccount() {
		return !"NONE".equals(getCurrentAccount());
	}

	/**
	 * getBackupTimestamp gives -1 when nothing is stored, so this stays false until backup or a
	 * server sync saves a time.
	 */
	public boolean hasBackupTimestamp() {
		return getBackupTimestamp() > 0;
	}
	public boolean isSyncFinished() {
		return syncFinished;
	}

	/**
	 * Empty input is logged and dropped, keeping the profile stored before. Each save uses a fresh
	 * random IV, so saving the same text twice stores two different strings.
	 */
	private void saveProfile(String orginData) {
		if(TextUtils.isEmpty(orginData)){
			TLog.e("DataBackupHelper", "orginData can not be null");
			return;
		}
		String data = CryptoUtils.encryptHex(
				packageName.substring(packageName.length() / 2), orginData);
		saveValue(profileKey, data);
	}

	/**
	 * Local writes come first. tsLong is a Long, so saveValue stores it with putLong, which
	 * matches getLong in getBackupTimestamp. The server copy is then built from readProfile, the
	 * decrypted local profile, so an empty profile argument sends the profile that was stored
	 * before.
	 */
	public void backup(String profile) {
		Long tsLong = System.currentTimeMillis();
		saveValue(timestampKey, tsLong);
		saveProfile(profile);
		account = getCurrentAccount();
		if(isNullUserId(userId)) {
			userId = UUID.randomUUID().toString();

			saveValue(userIdKey, userId);
		}
		updateAnalyticsUserId(readUserId());

		Context ctx = CustomActivityManager.getInstance().getApplicationContext();

		// save to server

		// first,save user info if account is not "NONE"
		if(!"NONE".equals(account)){
			if(userId != null) {
				// Both path keys are MD5 hex strings of the account and the package name, the same
				// keys sync later looks up to find this userId.
				String accountMd5 = CryptoUtils.md5(account);
				String pkgNameMd5 = CryptoUtils.md5(ctx.getApplicationInfo().packageName);
				AccountInfo info = new AccountInfo(accountMd5, userId, pkgNameMd5);

				DatabaseReference child = accountsRef.child(info.getAccount()).child(info.getAppPkgName());
				child.setValue(info.getUserID())
					.addOnSuccessListener(
					new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							TLog.e("DataBackupHelper", "1-->onSuccess");
						}
					}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						TLog.e("DataBackupHelper", "1-->" + e.getMessage());
					}
				});

				// second,save profile and timestamp information about current user
				userRef.child(userId).setValue(new BackupRecord(readProfile(), tsLong))
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							TLog.e("DataBackupHelper", "2-->onSuccess");
						}
					}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						TLog.e("DataBackupHelper", "2-->" + e.getMessage());
					}
				});
			}
		}else {
			// Without an account, only the user record is written, with no result listeners. It
			// can still be read later by its userId.
			if(userId != null) {
				userRef.child(userId).setValue(new BackupRecord(readProfile(), tsLong));
			}
		}
	}

	/**
	 * True for null, empty, or any casing of "null", such as "NULL".
	 */
	private boolean isNullUserId(String userId) {
		if(!TextUtils.isEmpty(userId)) {
			return "null".equals(userId.toLowerCase());
		}

		return true;
	}

	/**
	 * Runs asynchronously, and results reach the StatusListener from setListener. Without a
	 * listener, error codes go nowhere.
	 */
	public void restore(String userId) {
		checkRestoreQuota(userId);
	}

	/**
	 * Returns null when nothing is stored, and also when decryption fails.
	 */
	public String readProfile() {
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		String profile = null;
		SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		profile = sp.getString(profileKey, null);
		if (!TextUtils.isEmpty(profile)) {
			profile = CryptoUtils.decryptHex(packageName.substring(packageName.length() / 2), profile);
		}
		return profile;
	}

	/**
	 * Only drops the callback and the references. The next getInstance builds a new helper from
	 * the prefs.
	 */
	public static void reset() {
		if (instance != null) {
			instance.setSyncCallback(null);
			instance.database = null;
			instance.accountsRef = null;
			instance.userRef = null;
		}
		instance = null;
	}

	/**
	 * -1 means no backup time is stored. Other values are epoch milliseconds, set by backup or
	 * copied from a server record.
	 */
	public long getBackupTimestamp() {
		long ts = 1;
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		ts = sp.getLong(timestampKey, -1);
		return ts;
	}

	public void setSyncCallback(SyncCallback syncCallback) {
		this.syncCallback = syncCallback;
	}

	public void setListener(StatusListener listener) {
		this.listener = listener;
	}


	/**
	 * Passes the helper's current listener, so syncFromServer applies its manual-restore rule: any
	 * server timestamp that differs from the local one is taken.
	 */
	private void restoreWithCallback(String userId, DataCallback callback) {
		syncFromServer(userId, null, null, listener, callback);
	}

	/**
	 * Sends JSON such as {"errorCode":"1"} to the listener, and does nothing when no listener is
	 * set.
	 */
	private void notifyError(String code){
		if(getListener() != null) {
			JSONObject object = new JSONObject();
			try {
				object.put("errorCode",code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getListener().onFailure(object.toString());
		}
	}

	/**
	 * Reads this user's quota record under manualRestoreRef once. If the record exists and
	 * canRestore() is true, the restore runs, and the record changes only when local data was
	 * actually replaced: after overOneWeek() the window restarts now with count 1, otherwise the
	 * count goes up by one. A refusal reports code 5. With no quota record, a missing user record
	 * reports code 1; a user record that exists gets a new quota record with count 1 before the
	 * restore runs.
	 */
	private void checkRestoreQuota(final String userId) {

		if(TextUtils.isEmpty(userId)){
			notifyError("1");
			return;
		}

		final DatabaseReference ref = manualRestoreRef.child(userId);
		ValueEventListener valueEventListener = new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				final RestoreRecord restoreRecord = dataSnapshot.getValue(RestoreRecord.class);
				if (restoreRecord != null) {
					if(restoreRecord.canRestore()){
						restoreWithCallback(userId, new DataCallback() {
							@Override
							public void onDataSynced(String profile) {
								if(restoreRecord.overOneWeek()){
									restoreRecord.setFirstrstoretime(System.currentTimeMillis());
									restoreRecord.setRestorecount(1);
								} else {
									restoreRecord.setRestorecount(restoreRecord.getRestorecount() + 1);
								}
								ref.setValue(restoreRecord);
							}
						});
					}else {
						notifyError("5");
					}
				}else {
					final DatabaseReference child = userRef.child(userId);
					child.addValueEventListener(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if(dataSnapshot.getValue() == null){
								notifyError("1");
							} else {
								RestoreRecord record = new RestoreRecord();
								record.setFirstrstoretime(System.currentTimeMillis());
								record.setRestorecount(1);
								ref.setValue(record);
								if (getListener() != null) {
									restoreWithCallback(userId, null);
								}
							}
							child.removeEventListener(this);
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							if (getListener() != null) {
								getListener().onFailure("cancelled");
							}
						}
					});

				}

				// Removing the listener here turns addValueEventListener into a single read.
				// Without it, every later change to the quota record would run this logic again.
				ref.removeEventListener(this);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				if (getListener() != null) {
					getListener().onFailure("cancelled");
				}
			}
		};
		ref.addValueEventListener(valueEventListener);
	}

	/**
	 * With no local backup time, the userId is looked up under the account's MD5 keys and adopted
	 * before the server read. With a stored time, the current userId is used directly. Either way
	 * no listener is passed, so only a newer server copy replaces local data.
	 */
	public void sync() {
		syncFinished = false;
		account = getCurrentAccount();
		if (!hasBackupTimestamp()) {
			// need to sync from server
			if ("NONE".equals(account)){
				// Without an account there is no key for the userId lookup, so sync ends here and
				// still calls the callback.
				TLog.e("DataBackupHelper", "NO account & userid info, can not sync from server");
				syncFinished = true;
				if (syncCallback != null) {
					syncCallback.onSyncFinished();
				}
				return;
			}

			final Context ctx = CustomActivityManager.getInstance().getApplicationContext();

			String accountMd5 = CryptoUtils.md5(account);
			String pkgNameMd5 = CryptoUtils.md5(ctx.getApplicationInfo().packageName);
			final DatabaseReference ref = accountsRef.child(accountMd5).child(pkgNameMd5);

			ValueEventListener valueEventListener = new ValueEventListener() {

				@Override
				public void onCancelled(DatabaseError databaseError) {
					TLog.e("", databaseError.getDetails());
				}

				@Override
				public void onDataChange(final DataSnapshot dataSnapshot) {
					// The value is the userId that backup wrote for this account and package. An
					// empty or missing value ends the sync without a server read.
					final String value = dataSnapshot.getValue(String.class);
					if (!TextUtils.isEmpty(value)) {
						updateAnalyticsUserId(value);
						syncFromServer(value, null, syncCallback, null, null);
						ref.removeEventListener(this);
					} else {
						TLog.i("DataBackupHelper", "no gp account info,may be sync will failed ");
						ref.removeEventListener(this);

						syncFinished = true;
						if (syncCallback != null) {
							syncCallback.onSyncFinished();
						}
					}

				}
			};

			ref.addValueEventListener(valueEventListener);
		} else {
			updateAnalyticsUserId(readUserId());
			syncFromServer(userId, null, syncCallback, null, null);
		}
	}

	/**
	 * Reads userRef/<userId> once and calls dataCallback with the userId whenever local data is
	 * replaced. An empty userId returns at once, with no callback, no listener call and no change
	 * to syncFinished.
	 */
	private void syncFromServer(final String userId, final File bakFile,
			final SyncCallback callback, final StatusListener listener, final DataCallback dataCallback)
	{
		if(TextUtils.isEmpty(userId)){
			return;
		}

		// Taken before the asynchronous read, so the comparison uses the local time as it was when
		// this was called.
		final Long localUpdateTime = getBackupTimestamp();

		// get user related data from server
		final DatabaseReference ref = userRef.child(userId);

		ValueEventListener valueEventListener = new ValueEventListener() {

			@Override
			public void onCancelled(DatabaseError databaseError) {

				TLog.i("DataBackupHelper", "Firebase DB sync finished,but cancelled");

				if (listener != null) {
					listener.onFailure("cancelled");
				}
			}

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				BackupRecord record = dataSnapshot.getValue(BackupRecord.class);
				if (record != null) {

					if (!TextUtils.isEmpty(userId)){
						Long serverUpdateTime = record.getTimestamp();
						// a sync takes only a newer server copy; a manual restore (with its listener) takes the chosen one
						if(listener == null ? serverUpdateTime > localUpdateTime : !localUpdateTime.equals(serverUpdateTime)) {
							// For example, with local 200 and server 150, a sync keeps local data
							// while a restore writes 150 here. With local -1, meaning nothing
							// stored, either path copies.
							saveValue(timestampKey, serverUpdateTime);

							String profile = record.getProfile();

							saveProfile(profile);

							// Adopts the record's userId locally, so later backups go to the same
							// user node.
							saveValue(userIdKey, userId);
							TLog.i("DataBackupHelper", "local data was older than server,sync from Firebase DB ");

							if (dataCallback != null) {
								dataCallback.onDataSynced(userId);
							}

						} else {
							TLog.i("DataBackupHelper", "local data was same with or newer than server,no need to sync ");
						}

						ref.removeEventListener(this);

						if (listener != null) {
							listener.onSuccess();
						}
					}

				}else {
					ref.removeEventListener(this);
					if (listener != null) {
						listener.onFailure("no data in server");
					}
				}

				// Reached whether a record was found or not, so anyone waiting on sync is released
				// even when the server has nothing.
				syncFinished = true;
				TLog.i("DataBackupHelper", "Firebase DB sync finished");

				if (callback != null) {
					callback.onSyncFinished();
				}
			}
		};

		ref.addValueEventListener(valueEventListener);
	}

	/**
	 * Stores the value by its runtime type. Values of other types are skipped, though apply still
	 * runs, and a null val throws at toString before anything is saved.
	 */
	private void saveValue(String key, Object val) {
		Context ctx = CustomActivityManager.getInstance().getApplicationContext();
		TLog.d("DataBackupHelper", "save:KEY = " + key + ",Value = " + val.toString());
		SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (val instanceof Boolean) {
			editor.putBoolean(key, (Boolean) val);
		} else if (val instanceof Float) {
			editor.putFloat(key, (Float) val);
		} else if (val instanceof Integer) {
			editor.putInt(key, (Integer) val);
		} else if (val instanceof Long) {
			editor.putLong(key, (Long) val);
		} else if (val instanceof String) {
			editor.putString(key, (String) val);
		}

		editor.apply();
	}

	/**
	 * Returns the no-account marker "NONE", which hasAccount, backup and sync compare against.
	 */
	public String getCurrentAccount() {
		return "NONE";
	}
}
