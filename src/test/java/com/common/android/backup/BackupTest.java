/*
 * Covers user-data backup against the Firebase Realtime Database. InternalInterfaceManager writes
 * the profile to the User node under its user id, sync copies a newer server record to local
 * storage, and manual restore reads another id's record and counts restores in the
 * ManualResotreInfo node. server() and read() give the tests direct access to the nodes the SDK
 * uses. Locally the profile is stored in the userSysTest preferences under key v.
 */
package com.common.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestCase;
import com.common.android.utils.MkSDK;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 用户数据备份, 同步, 手动恢复及其每周次数 */
public class BackupTest extends SdkTestCase {
    // DebugMode 为 true: 数据在 Android/ZZTest 之下
    private static final String USER = "Android/ZZTest/User/", RESTORE = "Android/ZZTest/ManualResotreInfo/";
    /**
     * One day in milliseconds, used to age the first restore by eight days and to check a fresh
     * one.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static DatabaseReference server(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** 服务器上一个节点现在的值 */
    private static <T> T read(String path, Class<T> cls) {
        // The one-slot array lets the anonymous listener hand the snapshot out; read gives up
        // after 5 s if the node never reports.
        Object[] got = new Object[1];
        server(path).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { got[0] = s; }
            public void onCancelled(DatabaseError e) { }
        });
        runUntil(() -> got[0] != null, 5000);
        return ((DataSnapshot) got[0]).getValue(cls);
    }

    @Test
    public void backupAndSyncThroughTheSdk() {
        AtomicInteger synced = new AtomicInteger();
        // needDataSync makes preProcess sign in and sync, and the listener counts each completed
        // sync.
        MkSDK.init(builder(1).needDataSync(true));
        MkSDK.getInstance().setAndroidDataSyncListener(synced::incrementAndGet);
        MkSDK.getInstance().preProcess(host);
        // 匿名登录后同步; 新设备没有备份, 游戏马上得知同步完成
        runUntil(() -> synced.get() == 1, 20000);
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        assertEquals(null, iim.getUserData());

        // An update is stored locally and also written as a BackupRecord under the current user
        // id.
        iim.updateUserData("{\"coins\":5}");
        assertEquals("{\"coins\":5}", iim.getUserData());
        BackupRecord saved = read(USER + iim.getUserId(), BackupRecord.class);
        assertEquals("{\"coins\":5}", saved.getProfile());

        // 服务器上有更新的记录 (另一台设备备份过): 同步把它拷到本地
        server(USER + iim.getUserId()).setValue(new BackupRecord("{\"coins\":9}", saved.getTimestamp() + 1000));
        iim.userDataSync();
        runUntil(() -> synced.get() == 2, 5000);
        assertEquals("{\"coins\":9}", iim.getUserData());
    }

    @Test
    public void eachSaveHasItsOwnIvAndOldSavesStillRead() {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        SharedPreferences prefs = host.getSharedPreferences("userSysTest", Context.MODE_PRIVATE);
        iim.updateUserData("{\"coins\":5}");
        // Two saves of the same JSON give different stored strings, because each save draws its
        // own IV.
        String first = prefs.getString("v", null);
        iim.updateUserData("{\"coins\":5}");
        assertNotEquals(first, prefs.getString("v", null));
        assertEquals("{\"coins\":5}", iim.getUserData());
        // 之前存下的数据 (全零 IV, 没有 IV 前缀) 仍能读出
        prefs.edit().putString("v", "6a23070c3e29b5e6e85417").commit();
        assertEquals("{\"coins\":5}", iim.getUserData());
    }

    @Test
    public void manualRestoreTellsUnity() {
        UnityMessages unity = new UnityMessages();
        startSdk(builder(4).setUnityMessageListener(unity));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // The record under the other id, with timestamp 1000, is what the restore reads.
        server(USER + "old-device").setValue(new BackupRecord("{\"level\":12}", 1000L));

        iim.dataManualRestore("old-device");
        runUntil(() -> unity.last("OnRestoreUserDataSuccessfully") != null, 5000);
        assertEquals("{\"level\":12}", iim.getUserData());
        // A successful restore also adopts the restored id as the current user id.
        assertEquals("old-device", iim.getUserId());
        // 没有备份号, 服务器上没有数据: 错误码 1
        iim.dataManualRestore("");
        iim.dataManualRestore("nobody");
        runFor(300);
        List<String> failed = new ArrayList<>();
        for (String[] m : unity.sent) {
            if (m[0].equals("OnRestoreUserDataFailed")) {
                failed.add(m[1]);
            }
        }
        // The empty id and an id with no record both fail with code 1, in call order.
        assertEquals(Arrays.asList("{\"errorCode\":\"1\"}", "{\"errorCode\":\"1\"}"), failed);
    }

    @Test
    public void manualRestoreQuotaIsThreeAWeek() {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        iim.setDataRestoreListener(new StatusListener() {
            public void onSuccess() { results.add("ok"); }
            public void onFailure(String error) { results.add(error); }
        });
        // 另一台设备每次备份新数据后恢复: 一周内第 4 次被拒
        for (int i = 1; i <= 4; i++) {
            final int n = i;
            // Each round writes a newer record with timestamps 1000, 2000, 3000, 4000, so every
            // allowed restore has fresh data.
            server(USER + "other").setValue(new BackupRecord("save" + i, 1000L * i));
            iim.dataManualRestore("other");
            // Waiting for each result keeps the four restores strictly in order.
            runUntil(() -> results.size() == n, 5000);
        }
        assertEquals(Arrays.asList("ok", "ok", "ok", "{\"errorCode\":\"5\"}"), results);
        // The refused fourth restore leaves save3 from the third in place.
        assertEquals("save3", iim.getUserData());

        // 第一次恢复已超过一周: 重新计数
        RestoreRecord old = read(RESTORE + "other", RestoreRecord.class);
        assertEquals(3, old.getRestorecount());
        // Moving the first restore eight days back puts it outside the one-week window, so the
        // next restore is allowed and counting starts again.
        old.setFirstrstoretime(System.currentTimeMillis() - 8 * DAY);
        server(RESTORE + "other").setValue(old);
        iim.dataManualRestore("other");
        runUntil(() -> results.size() == 5, 5000);
        assertEquals("save4", iim.getUserData());
        RestoreRecord now = read(RESTORE + "other", RestoreRecord.class);
        // After the reset the record holds count 1 and a first-restore time within the last day.
        assertTrue(now.getRestorecount() == 1 && now.getFirstrstoretime() > System.currentTimeMillis() - DAY);
    }
}
