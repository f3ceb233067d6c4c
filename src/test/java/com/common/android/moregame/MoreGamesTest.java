/*
 * Runs the more-games feature end to end under Robolectric. A loopback HTTP server or the bundled
 * asset list supplies a button image and game icons, and the SDK downloads or reuses them under
 * the app files dir. Tests point remote config at a temp JSON through a system property and
 * prepare cache files at the path local() computes. They then start the SDK and wait for the icon
 * callback, checking listener counts, Unity messages, the stored last-good list and store intents.
 * The HTTP handler fills requested and MoreGameListener fills the three counters.
 */
package com.common.android.moregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestCase;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 更多游戏 — 配置, 图标下载, 路径, 点击去商店, 页面, 关闭通知 */
public class MoreGamesTest extends SdkTestCase {
    /**
     * Button URL from the list used when no remote config is set; icon paths in that case are
     * computed from the asset URLs.
     */
    private static final String ASSET_BTN = "https://example.com/moregames/button.png";
    private static final String ASSET_RACING = "https://example.com/moregames/racing.png";

    /**
     * Paths the loopback server saw; synchronized because the handler runs off the test thread.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts of icon-downloaded, appeared and disappeared callbacks; atomic because callbacks can
     * arrive off the test thread.
     */
    private final AtomicInteger icons = new AtomicInteger(), appeared = new AtomicInteger(), closed = new AtomicInteger();
    private final MoreGameListener listener = new MoreGameListener() {
        public void onMoreGameIconDowloaded() { icons.incrementAndGet(); }
        public void onMoreGameDidAppeared() { appeared.incrementAndGet(); }
        public void onMoreGameDidDisappeared() { closed.incrementAndGet(); }
    };

    @Before
    public void freshGlide() {
        // Glide keeps a process-wide singleton; tearing it down gives each test a fresh instance
        // with no state left from the previous one.
        Glide.tearDown();
    }

    /** 回环服务器: found 为 true 时所有路径返回 PNG, 否则 404 */
    private String serve(boolean found) throws Exception {
        return base(serve(exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; a 200 sends the PNG bytes with their
            // exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) {
                exchange.getResponseBody().write(PNG);
            }
            exchange.close();
        }));
    }

    /**
     * Builds the more_games JSON: btn_img plus one apps entry per icon, named game<i> with bundle
     * com.example.game<i>. append creates the apps array on first use, so with no icons there is
     * no apps key.
     */
    private static String list(String btn, String... icons) throws Exception {
        JSONObject json = new JSONObject().put("btn_img", btn);
        for (int i = 0; i < icons.length; i++) {
            json.append("apps", new JSONObject().put("icon", icons[i]).put("icon_name", "game" + i).put("bundle_id", "com.example.game" + i));
        }
        return json.toString();
    }

    /**
     * Cache path the tests expect for a URL: the MD5 of the full URL plus .png under the app files
     * dir, so one URL always maps to one file.
     */
    private static File local(String url) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), MD5Util.encodeByMD5(url) + ".png");
    }

    /** 以平台 platform 启动 SDK, 监听更多游戏, 等图标就绪 */
    private void startAndWaitForIcons(int platform, UnityMessages unity) {
        startHost();
        MkSDK.init(builder(platform).setUnityMessageListener(unity));
        // The listener is set before preProcess so the icon callback cannot be missed.
        MoreGames.getInstance().setListener(listener);
        MkSDK.getInstance().preProcess(host);
        runUntil(() -> icons.get() > 0, 30000);
    }

    private void storeIsInstalled() {
        // Registers the Play Store activity and a VIEW filter for the market scheme on the shadow
        // package manager, so market intents resolve to com.android.vending.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void remoteListIconsAreDownloadedFromLoopbackAndTheHostIsTold() throws Exception {
        String base = serve(true);
        String btn = base + "/spring_btn.png", a = base + "/a.png", b = base + "/b.png";
        // The temp remote config holds the list with button btn and icons a and b, in that order.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json",
                new JSONObject().put("more_games", list(btn, a, b)).toString()));
        // 缓存: b 已下载过 (复用, 不再请求); a 的缓存不是图片 (删掉重下)
        Files.write(local(b).toPath(), PNG);
        // a's cache file exists but is not a PNG, so it must be fetched again and overwritten.
        Files.write(local(a).toPath(), "not a picture".getBytes());

        startAndWaitForIcons(1, null);
        MoreGames moreGames = MoreGames.getInstance();
        // Icons keep list order, a then b; the Unity variant joins the same paths with commas.
        assertEquals(Arrays.asList(local(a).getPath(), local(b).getPath()), moreGames.getIconsPath());
        assertEquals(local(a) + "," + local(b), moreGames.getIconsPathForUntiy3D());
        assertEquals(local(btn).getPath(), moreGames.getButtonImagePath());
        assertArrayEquals(PNG, Files.readAllBytes(local(a).toPath()));
        assertFalse(requested.contains("/b.png"));
        // Only a and the button were fetched; the last-good list is then awaited, because it is
        // written after the downloads finish.
        assertTrue(requested.containsAll(Arrays.asList("/a.png", "/spring_btn.png")));
        // 下载成功的列表记为最近一次可用的列表
        runUntil(() -> String.valueOf(InternalInterfaceManager.getLocalJsonConfig(MoreGames.KEY_LAST_MOREGAME_JSON)).contains(b), 5000);
    }

    @Test
    public void withoutRemoteConfigUnityGetsTheAssetList() {
        UnityMessages unity = new UnityMessages();
        startHost();
        startSdk(builder(4).setUnityMessageListener(unity));
        // Platform 4 reports to Unity; OnMoreGameDownloadImagesFinished marks the end of image
        // handling for the asset list.
        runUntil(() -> unity.last("OnMoreGameDownloadImagesFinished") != null, 30000);

        MoreGames moreGames = MoreGames.getInstance();
        assertEquals(local(ASSET_BTN).getPath(), moreGames.getButtonImagePath());
        // Puzzle comes before racing, as in the asset list; this is why index 1 opens racing
        // later.
        assertEquals(local("https://example.com/moregames/puzzle.png") + "," + local(ASSET_RACING), moreGames.getIconsPathForUntiy3D());
        assertTrue(InternalInterfaceManager.getLocalJsonConfig(MoreGames.KEY_LAST_MOREGAME_JSON).contains("com.example.racing"));
    }

    @Test
    public void failedDownloadsFallBackToTheLastGoodList() throws Exception {
        // Every request gets a 404, so no remote image can be downloaded.
        String base = serve(false);
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json",
                new JSONObject().put("more_games", list(base + "/btn.png", base + "/a.png")).toString()));
        startHost();
        // The last-good list is stored before the SDK starts; its /sdcard paths are returned as
        // they are, not mapped through local().
        InternalInterfaceManager.updateLocalJsonConfig(MoreGames.KEY_LAST_MOREGAME_JSON, list("/sdcard/btn.png", "/sdcard/x.png", "/sdcard/y.png"));

        startAndWaitForIcons(1, null);
        // The remote list was tried (a.png requested) before the fallback took over.
        assertTrue(requested.contains("/a.png"));
        assertEquals(Arrays.asList("/sdcard/x.png", "/sdcard/y.png"), MoreGames.getInstance().getIconsPath());
        assertEquals("/sdcard/btn.png", MoreGames.getInstance().getButtonImagePath());
    }

    @Test
    public void anEmptyButtonUrlFallsBackToTheLastGoodList() throws Exception {
        // btn_img is empty while the icon URL is served; the button path is still expected to come
        // from the stored list.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json",
                new JSONObject().put("more_games", list("", serve(true) + "/a.png")).toString()));
        startHost();
        InternalInterfaceManager.updateLocalJsonConfig(MoreGames.KEY_LAST_MOREGAME_JSON, list("/sdcard/btn.png", "/sdcard/x.png"));

        startAndWaitForIcons(1, null);
        assertEquals("/sdcard/btn.png", MoreGames.getInstance().getButtonImagePath());
    }

    @Test
    public void legacyInitToldWhenButtonAndIconsAreThere() throws Exception {
        String btn = "https://example.com/legacy/btn.png", a = "https://example.com/legacy/a.png";
        // Both files are cached before init, so nothing has to be downloaded.
        Files.write(local(btn).toPath(), PNG);
        Files.write(local(a).toPath(), PNG);
        // Legacy storage: the list JSON sits under key json in the MOREGAME_PICTURE_CONFIG
        // preferences; commit writes it synchronously, before init reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MOREGAME_PICTURE_CONFIG", 0).edit().putString("json", list(btn, a)).commit();
        MkSDK.init(builder(1));
        MoreGames.getInstance().setListener(listener);

        // init is called directly, without preProcess or a host activity.
        MoreGames.getInstance().init();
        runUntil(() -> icons.get() > 0, 5000);
        assertEquals(Arrays.asList(local(a).getPath()), MoreGames.getInstance().getIconsPath());
    }

    @Test
    public void clickingAGameOpensItsStorePageAndTheReturnIsAClosedNotice() {
        storeIsInstalled();
        startAndWaitForIcons(1, null);
        // Cleared so that clickEvent can only find the event from this click.
        FirebaseAnalytics.CALLS.clear();

        // Index 1 is racing in the asset list.
        MoreGames.getInstance().clickedMoreGameButton(1);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The referrer decodes to
        // utm_source=moregame&utm_medium=moregame&utm_campaign=racing-button.png, which joins the
        // icon name racing and the button image's file name.
        assertEquals("market://details?id=com.example.racing&referrer=utm_source%3Dmoregame%26utm_medium%3Dmoregame"
                + "%26utm_campaign%3Dracing-button.png", market.getDataString());
        assertEquals("com.android.vending", market.getComponent().getPackageName());
        // Leaving for the store counts as the page appearing once.
        assertEquals(1, appeared.get());
        runUntil(() -> clickEvent() != null, 5000);
        assertEquals("racing", clickEvent().getString("icon"));
        assertEquals("com.example.racing", clickEvent().getString("store_id"));

        // 游戏从商店回来, onResume 里询问: 这次返回算作更多游戏关闭
        assertTrue(CustomActivityManager.getInstance().checkIsIgnoreResume());
        // The first check consumed the pending return: closed is counted once and the same check
        // now answers false.
        assertEquals(1, closed.get());
        assertFalse(CustomActivityManager.getInstance().checkIsIgnoreResume());
    }

    private static Bundle clickEvent() {
        synchronized (FirebaseAnalytics.CALLS) {
            for (Object[] call : FirebaseAnalytics.CALLS) {
                if (call[0].equals("logEvent") && call[1].equals(MoreGames.MORE_GAME_EVENT_CLICK)) {
                    return (Bundle) call[2];
                }
            }
        }
        return null;
    }

    @Test
    public void morePageShowsTheIconsOpensTheStoreAndSaysWhenItCloses() {
        storeIsInstalled();
        UnityMessages unity = new UnityMessages();
        startAndWaitForIcons(4, unity);

        // Expected to start MoreGamesActivityForJNI as a new task with extras an and or set to 0,
        // and to tell Unity that the page appeared.
        InternalInterfaceManager.getInstance().showMoreGame();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MoreGamesActivityForJNI.class.getName(), page.getComponent().getClassName());
        assertEquals(0, page.getIntExtra("an", -1));
        assertEquals(0, page.getIntExtra("or", -1));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("more game appeared", unity.last("OnMoreGameDidAppear"));

        // The activity is built from the recorded intent so it sees the same extras.
        ActivityController<MoreGamesActivityForJNI> controller = Robolectric.buildActivity(MoreGamesActivityForJNI.class, page).setup();
        List<View> iconViews = new ArrayList<>();
        // Every ImageView in the page is counted, so the size check needs the layout to hold
        // exactly the two icons as ImageViews.
        collectIcons(controller.get().getWindow().getDecorView(), iconViews);
        assertEquals(2, iconViews.size());
        iconViews.get(0).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.example.puzzle&"));

        // Opening the store from the page does not send the disappear message.
        assertEquals(null, unity.last("OnMoreGameDidDisappear"));
        controller.get().finish();
        // OnMoreGameDidDisappear is expected only after pause, stop and destroy, together with one
        // closed callback.
        controller.pause().stop().destroy();
        assertEquals("more game disappeared", unity.last("OnMoreGameDidDisappear"));
        assertEquals(1, closed.get());
    }

    /**
     * Depth-first walk in view-tree order; on the page, index 0 is the first game, puzzle.
     */
    private static void collectIcons(View view, List<View> out) {
        if (view instanceof ImageView) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectIcons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
