/*
 * Drives the host activity and the SDK's InnerWebViewActivity through Robolectric lifecycle steps
 * after MkSDK.init. After each step it checks what CustomActivityManager and
 * InternalInterfaceManager report: the top activity, the last activity name, the background state
 * and whether the host resumed from an in-app activity. It ends with a check of the flag that
 * reports a return from the app store.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.common.android.InternalInterfaceManager;
import com.common.android.HostActivity;
import com.common.android.SdkTestCase;
import com.common.android.view.InnerWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** BaseApplication 的生命周期回调跟踪 Activity */
public class ActivityTrackingTest extends SdkTestCase {

    @Test
    public void activitiesAreTrackedThroughTheirLifecycle() {
        CustomActivityManager activities = CustomActivityManager.getInstance();
        MkSDK.init(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // Right after init, the host is on top and in the foreground, and no in-app return has
        // happened yet.
        assertSame(host, activities.getTopActivity());
        assertFalse(activities.isAppBackground());
        assertFalse(iim.isResumedFromInAppActivity());

        // 打开 SDK 的网页, 再返回游戏
        hostController.pause();
        // The host is paused before the web activity starts and stopped only afterwards, as
        // Android orders a switch, so some activity is always started and the app never counts as
        // backgrounded.
        ActivityController<InnerWebViewActivity> web = Robolectric.buildActivity(InnerWebViewActivity.class,
                new Intent().putExtra("KEY_URL", "about:blank")).setup();
        hostController.stop();
        assertSame(web.get(), activities.getTopActivity());
        // The last activity name is the one that was on top before the current top, here the host.
        assertEquals(HostActivity.class.getName(), activities.getLastActivityName());
        assertFalse(activities.isAppBackground());
        web.pause();
        // The host resumes while the web activity is only paused and not yet destroyed, which is
        // the case that makes isResumedFromInAppActivity true.
        hostController.restart().resume();
        web.stop().destroy();
        assertSame(host, activities.getTopActivity());
        assertTrue(iim.isResumedFromInAppActivity());

        // 切到后台再回来: 不是从应用内 Activity 返回
        hostController.pause().stop();
        // Stopping the host with no other activity started counts as going to the background.
        assertTrue(activities.isAppBackground());
        hostController.restart().resume();
        assertFalse(activities.isAppBackground());
        // A resume that follows the background state clears the in-app flag.
        assertFalse(iim.isResumedFromInAppActivity());

        // 去商店页面后回来, 只认一次
        assertFalse(activities.checkIsBackFromAppStore());
        iim.go2MarketDetail();
        assertTrue(activities.checkIsBackFromAppStore());
        assertFalse(activities.checkIsBackFromAppStore());
    }
}
