/*
 * Runs IconBannerManager against a custom_icon_banner config whose button image and app icons are
 * fetched from the local server. loadConfig downloads them and reports through the callback, and
 * getData exposes the saved file paths. IconBannerAdapter in an AutoScrollRecyclerView turns an
 * icon tap into openAppMarket for that index. The callback is set before loadConfig so the result
 * is not missed.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.common.android.R;
import com.common.android.ads.AdsTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** icon banner 按 custom_icon_banner 配置从回环服务器下载图标, 点击图标打开其商店页 */
public class IconBannerTest extends AdsTestCase {

    @Test
    public void iconBannerDownloadsItsIconsAndATapOpensTheStorePage() throws Exception {
        String url = serve();
        // Each app needs icon, icon_name and bundle_id; the name reappears as utm_campaign in the
        // store link.
        JSONArray apps = new JSONArray();
        for (String name : new String[]{"a", "b"}) {
            apps.put(new JSONObject().put("icon", url + name + ".png").put("icon_name", name).put("bundle_id", "com.example." + name));
        }
        startUnity(new JSONObject().put("custom_icon_banner", new JSONObject().put("btn_img", url + "btn.png").put("apps", apps)).toString());

        IconBannerManager manager = IconBannerManager.getInstance(host);
        // The callback keeps one result; a second onLoaded, or one off the main looper, writes a
        // different string that fails the check.
        AtomicReference<String> result = new AtomicReference<>();
        manager.setCallback(new IconBannerManager.IconBannerCallback() {
            @Override
            public void onError(String error) {
                result.set("error " + error);
            }

            @Override
            public void onLoaded() {
                // 只报告一次, 在主线程
                result.set(result.get() == null && Looper.getMainLooper().isCurrentThread() ? "loaded" : "loaded again or off the main thread");
            }
        });
        manager.loadConfig();
        // Up to 20 s is allowed for the downloads from the loopback server.
        runUntil(() -> result.get() != null, 20000);
        // A further 200 ms gives a duplicate onLoaded time to overwrite the result.
        runFor(200);
        assertEquals("loaded", result.get());
        IconBannerData data = manager.getData();
        // The button file on disk has the full PNG length, so the download was written completely.
        assertEquals(PNG.length, new File(data.btnImagePath).length());
        // One path for each of the two apps.
        assertEquals(2, data.appIconPaths.size());

        // 宿主把图标放进自动滚动的列表; 点第二个图标
        AutoScrollRecyclerView list = new AutoScrollRecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
        IconBannerAdapter adapter = new IconBannerAdapter(host, data);
        // The listener's index is the adapter position, which openAppMarket uses to pick the app;
        // index 1 is app b.
        adapter.setOnItemClickListener((view, index) -> manager.openAppMarket(index));
        list.setAdapter(adapter);
        host.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        // At least two child views must be laid out before the second icon can be tapped.
        runUntil(() -> list.getChildCount() > 1, 10000);
        // Nothing has been launched yet, so the next started activity after the tap comes from the
        // tap.
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
        list.getChildAt(1).findViewById(R.id.icon).performClick();
        // 没有 Play 商店: 在应用内网页打开商店页
        assertEquals("https://play.google.com/store/apps/details?id=com.example.b&referrer=utm_source%3Diconbanner"
                        + "%26utm_medium%3Dcom.common.android%26utm_campaign%3Db",
                shadowOf(host.getApplication()).getNextStartedActivity().getStringExtra("KEY_URL"));
    }

    @Test
    public void anAppWithoutAnIconIsReportedAsAnError() throws Exception {
        // The only app has no icon key, so loading must end in onError.
        JSONArray apps = new JSONArray().put(new JSONObject().put("icon_name", "a").put("bundle_id", "com.example.a"));
        startUnity(new JSONObject().put("custom_icon_banner", new JSONObject().put("btn_img", serve() + "btn.png").put("apps", apps)).toString());
        IconBannerManager manager = IconBannerManager.getInstance(host);
        AtomicReference<String> error = new AtomicReference<>();
        manager.setCallback(new IconBannerManager.IconBannerCallback() {
            @Override
            public void onError(String e) {
                error.set(e);
            }

            @Override
            public void onLoaded() {
            }
        });
        manager.loadConfig();
        // The test passes once any error string arrives; its text is not checked.
        runUntil(() -> error.get() != null, 20000);
    }
}
