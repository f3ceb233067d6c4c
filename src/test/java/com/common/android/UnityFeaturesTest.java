/*
 * Tests device features that Unity reaches through InternalInterfaceManager. A Unity exception
 * becomes a Crashlytics record with parsed frames, an in-app message trigger reaches Firebase, an
 * album image is picked through a test ContentProvider, bytes are shared through FileProvider, and
 * microphone blow detection runs. unitySdk initializes with a Unity listener and the game object
 * SDKBridge, without preProcess. The shadow activity hands back started intents and delivers
 * results, and replies are checked as exact JSON strings.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.common.android.permission.PermissionHelperTest;
import com.common.android.utils.MkSDK;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Unity 经 InternalInterfaceManager 调用的设备功能 */
public class UnityFeaturesTest extends SdkTestCase {
    private final UnityMessages unity = new UnityMessages();

    /**
     * Calls init only; builder(4) also creates the host if needed, which the image and share tests
     * rely on.
     */
    private InternalInterfaceManager unitySdk() {
        MkSDK.init(builder(4).setUnityMessageListener(unity));
        InternalInterfaceManager.getInstance().setGameObjectName("SDKBridge");
        return InternalInterfaceManager.getInstance();
    }

    @Test
    public void unityExceptionIsRecordedWithItsFrames() {
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        iim.recordUnityException("NullReferenceException", "Object reference not set", "NullReferenceException: Object reference not set\n"
                + "GameManager.Update () (at Assets/Scripts/GameManager.cs:42)\n"
                + "UnityEngine.Events.InvokableCall:Invoke(Object[]) (at <4f2b1c>:0)\n"
                + "Game.Level..ctor (System.String name)\n");
        // An empty and a null trace are both ignored, so only the first call produces a record, as
        // the size check below shows.
        iim.recordUnityException("E", "no frames", "");
        iim.recordUnityException("E", "no frames", null);

        assertEquals(1, FirebaseCrashlytics.CALLS.size());
        // Index 1 of a recorded call holds the Throwable built from the Unity exception.
        Throwable t = (Throwable) FirebaseCrashlytics.CALLS.get(0)[1];
        // Name and message are joined with a colon and no space.
        assertEquals("NullReferenceException:Object reference not set", t.getMessage());
        StringBuilder frames = new StringBuilder();
        for (StackTraceElement e : t.getStackTrace()) {
            frames.append(e.getClassName()).append('|').append(e.getMethodName()).append('|')
                    .append(e.getFileName()).append('|').append(e.getLineNumber()).append('\n');
        }
        assertEquals("GameManager|Update|Assets/Scripts/GameManager.cs|42\n"
                + "UnityEngine.Events.InvokableCall|Invoke||0\n"
                + "Game.Level|.ctor||0\n", frames.toString());
    }

    @Test
    public void inAppMessageIsTriggered() {
        InternalInterfaceManager.getInstance().inAppMsgTriggerEvent("level_up");
        assertEquals("[triggerEvent, level_up]", Arrays.toString(FirebaseInAppMessaging.CALLS.get(0)));
    }

    /** 相册: 只有 _data 列的 MediaStore */
    public static class Album extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets the path before
         * any query.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every URI with a single row whose _data column holds the file path, whatever
            // projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedImageIsCopiedAndSentToUnity() throws Exception {
        InternalInterfaceManager iim = unitySdk();
        // Starts as an empty file, then is overwritten with a 40x30 PNG.
        Album.picture = tempFile("photo.png", "");
        try (FileOutputStream out = new FileOutputStream(Album.picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Album.class, "album");

        ViewGroup content = host.findViewById(android.R.id.content);
        // Child count taken before picking, to prove later that the loading overlay is gone.
        int views = content.getChildCount();
        iim.selectImageFromAlbum();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(162, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // The SDK resolves the _data path of the returned URI and copies the picture to
        // Pictures/selected.png under the external files directory.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album/images/7")));
        runUntil(() -> unity.last("OnPickImageFinished") != null, 10000);
        File copy = new File(host.getExternalFilesDir("Pictures"), "selected.png");
        // JSON escapes each "/" as "\/", hence the replace on the expected path.
        assertEquals("{\"path\":\"" + copy.getAbsolutePath().replace("/", "\\/") + "\"}", unity.last("OnPickImageFinished"));
        assertTrue(copy.length() > 0);

        runFor(100);
        assertEquals(views, content.getChildCount()); // 加载层已撤下

        // 取消, 或读不出的图片: 路径为空
        unity.sent.clear();
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancel and an unresolvable authority each yield an empty path, which is why exactly
        // two messages are awaited.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/7")));
        runUntil(() -> unity.sent.size() == 2, 10000);
        assertEquals("[{\"path\":\"\"}, {\"path\":\"\"}]", Arrays.toString(new String[]{unity.sent.get(0)[1], unity.sent.get(1)[1]}));
        runFor(100);
        assertEquals(views, content.getChildCount()); // 读不出的图片也撤下加载层
    }

    @Test
    public void imageAndVideoAreSharedThroughFileProvider() throws Exception {
        InternalInterfaceManager iim = unitySdk();
        // Type 0 with no package or class goes through a chooser. The bytes land in
        // cache/share.png and are exposed as a FileProvider content URI with read permission.
        iim.shareImageTo(0, new byte[]{1, 2, 3}, null, null);
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(161, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.common.android.fileprovider/cache/share.png", image.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("[1, 2, 3]", Arrays.toString(Files.readAllBytes(new File(host.getCacheDir(), "share.png").toPath())));

        // With a package and class given, the intent targets that component directly and carries
        // video/mp4 from cache/share.mp4.
        iim.shareVideoTo(0, new byte[]{4}, "com.example.chat", "com.example.chat.Share");
        ShadowActivity.IntentForResult video = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(161, video.requestCode);
        assertEquals("com.example.chat/.Share", video.intent.getComponent().flattenToShortString());
        assertEquals("video/mp4", video.intent.getType());
        assertEquals("content://com.common.android.fileprovider/cache/share.mp4", video.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // An OK result for request 161 reports the share type back to Unity as a string.
        shadowOf(host).receiveResult(video.intent, Activity.RESULT_OK, null);
        assertEquals("{\"share_type\":\"0\"}", unity.last("OnShareSuccessed"));
    }

    /**
     * Reads the private audioRecord field, which is null whenever no detection is running.
     */
    private static AudioRecord recorder() {
        try {
            Field field = InternalInterfaceManager.class.getDeclaredField("audioRecord");
            field.setAccessible(true);
            return (AudioRecord) field.get(InternalInterfaceManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void microphoneBlowIsDetectedAndStopped() {
        InternalInterfaceManager iim = unitySdk();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // 安静 (全零): 每秒报告 OK, 直到停止
        iim.startToCheckMicrophone();
        runUntil(() -> unity.last("MicrophoneStatusInfo") != null, 10000);
        assertEquals("{\"status\":\"OK\",\"value\":0,\"message\":\"\"}", unity.last("MicrophoneStatusInfo"));
        AudioRecord quiet = recorder();
        // 停止后立即重新开始: 新的检测用新的录音器并报告状态, 旧的被释放
        iim.stopCheckingMicrophone();
        iim.startToCheckMicrophone();
        AudioRecord again = recorder();
        assertTrue(again != null && again != quiet);
        unity.sent.clear();
        // Waits for both: the new recorder reports, and the old recorder is released (its state
        // becomes uninitialized).
        runUntil(() -> unity.last("MicrophoneStatusInfo") != null
                && quiet.getState() == AudioRecord.STATE_UNINITIALIZED, 10000);
        iim.stopCheckingMicrophone();
        runUntil(() -> again.getState() == AudioRecord.STATE_UNINITIALIZED, 5000);
        assertNull(recorder());
        unity.sent.clear();
        // No message within 1200 ms shows the once-a-second reports have stopped.
        runFor(1200);
        assertTrue(unity.sent.isEmpty());

        // 连续 3 帧在 (0,100) 之间: 吹气, 检测自行结束
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 2);
                return size;
            }
        });
        // Every sample is 2, so three frames fall in (0,100), the status turns BLOWED with value
        // 3, and the recorder field is cleared without a stop call.
        iim.startToCheckMicrophone();
        runUntil(() -> unity.last("MicrophoneStatusInfo") != null, 10000);
        assertEquals("{\"status\":\"BLOWED\",\"value\":3,\"message\":\"\"}", unity.last("MicrophoneStatusInfo"));
        runUntil(() -> recorder() == null, 5000);

        // 没有录音权限: 告诉 Unity 失败
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        iim.startToCheckMicrophone();
        runFor(100);
        // Answers the runtime permission request as denied; Unity then gets FAILED with value -1.
        PermissionHelperTest.answerPermissionRequest(host, PackageManager.PERMISSION_DENIED);
        assertEquals("{\"status\":\"FAILED\",\"value\":-1,\"message\":\"PermissionDenied\"}", unity.last("MicrophoneStatusInfo"));
    }
}
