/*
 * Drives the notification toggle round trip. With notifications off, enableNotification opens the
 * app's notification settings for a result; when that result returns, the SDK reads the system
 * state again and keeps it as the user's status. disableNotificaton then follows the same round
 * trip back to off.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** 通知设置与状态 */
public class NotificationSettingsTest extends SdkTestCase {

    @Test
    public void settingsPageOpensAndTheUsersChoiceIsKeptWhenItReturns() {
        ShadowNotificationManager nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        nm.setNotificationsEnabled(false);
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        assertFalse(iim.isSystemNotificationAvailable());
        assertFalse(iim.getUserNotificationStatus());

        iim.enableNotification();
        // The settings page is started for a result on the host, so its result comes back through
        // HostActivity.onActivityResult.
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals("com.common.android", settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // 用户在设置里打开通知后返回
        nm.setNotificationsEnabled(true);
        // The result code is CANCELED, yet the status becomes true, because the new value is read
        // from the system rather than from the result code.
        shadowOf(host).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(iim.isSystemNotificationAvailable());
        assertTrue(iim.getUserNotificationStatus());

        // 已打开时 enable 不再打开设置; disable 总是打开
        iim.enableNotification();
        // Nothing is started when notifications are already on.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        iim.disableNotificaton();
        settings = shadowOf(host).getNextStartedActivityForResult();
        // The user turns notifications off in settings before returning, and the stored status
        // follows.
        nm.setNotificationsEnabled(false);
        shadowOf(host).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(iim.getUserNotificationStatus());
    }
}
