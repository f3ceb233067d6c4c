/*
 * Tests the privacy dialog. On a start with a cn SIM and store code 33, the SDK shows the dialog
 * and holds back the network-ready callback until Agree is tapped; the privacy link opens
 * InnerWebViewActivity, and a later start skips the dialog. The exit button runs only the exit
 * listener. The choices are checked through privacy_click events recorded in
 * FirebaseAnalytics.CALLS.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.common.android.utils.MkSDK;
import com.common.android.view.InnerWebViewActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 隐私对话框 同意/退出, 以及应用内网页 */
public class PrivacyDialogTest extends SdkTestCase {

    /**
     * Collects the choice parameter of each privacy_click event in call order; each recorded call
     * has the event name at index 1 and the Bundle at index 2.
     */
    private static List<String> privacyChoices() {
        List<String> choices = new ArrayList<>();
        // Iterates while holding the CALLS lock, so logging from another thread cannot change the
        // list during the loop.
        synchronized (FirebaseAnalytics.CALLS) {
            for (Object[] call : FirebaseAnalytics.CALLS) {
                if ("privacy_click".equals(call[1])) {
                    choices.add(((Bundle) call[2]).getString("choice"));
                }
            }
        }
        return choices;
    }

    @Test
    public void chinaStartWaitsForAgreementAndThePrivacyLinkOpensInApp() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("cn");
        AtomicInteger ready = new AtomicInteger();
        startHost();
        // init and preProcess are called separately so that the network listener is set before
        // start.
        MkSDK.init(builder(1).appStoreCode(33).enableRemoteConfig(false));
        InternalInterfaceManager.getInstance().setNetworkCheckLister(ready::incrementAndGet);
        MkSDK.getInstance().preProcess(host);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String content = ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
        assertTrue(content, content.contains("Terms of Use. Tap Agree"));
        // After 500 ms without agreement the ready counter is still 0.
        runFor(500);
        assertEquals(0, ready.get());

        // The privacy link starts the in-app web page, with the privacy URL under KEY_URL.
        dialog.findViewById(R.id.dialog_privacy).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InnerWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/privacy", web.getStringExtra("KEY_URL"));
        InnerWebViewActivity page = Robolectric.buildActivity(InnerWebViewActivity.class, web).setup().get();
        // The WebView is the first child of the activity's content view, and it has loaded that
        // URL.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/privacy", shadowOf(view).getLastLoadedUrl());

        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        // Network readiness only follows the Agree tap.
        runUntil(() -> ready.get() > 0, 20000);
        // Exactly one agree event was logged.
        assertEquals("[agree]", privacyChoices().toString());
        // 同意过后再启动不再询问
        MkSDK.destroy();
        resetSdk();
        startHost();
        startSdk(builder(1).appStoreCode(33).enableRemoteConfig(false));
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
        // No new dialog was created, so the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitRunsTheExitListenerOnly() {
        AtomicInteger exit = new AtomicInteger();
        AtomicInteger agree = new AtomicInteger();
        startSdk(builder(1));
        // The first listener runs on exit and the second on agree.
        InternalInterfaceManager.getInstance().showPrivacyDialog(v -> exit.incrementAndGet(), v -> agree.incrementAndGet());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, exit.get());
        assertEquals(0, agree.get());
        assertEquals("[exit]", privacyChoices().toString());
    }

    @Test
    public void theInAppPageClosesWithoutAUrl() {
        // Without KEY_URL the page finishes itself right after setup.
        assertTrue(Robolectric.buildActivity(InnerWebViewActivity.class, new Intent()).setup().get().isFinishing());
    }
}
