/*
 * Covers the rate flow. With the default store, the in-app review fails because the Play store is
 * absent and falls back to the Rate Us dialog, whose positive button marks the app as rated. With
 * store code 33, the dialog appears only after setNeedRateUsDlg(true), and dismissing it leaves
 * the app unrated.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 评分对话框与应用内评价 */
public class RateUsTest extends SdkTestCase {

    @Test
    public void inAppReviewFallsBackToTheRateUsDialogWhichRatesTheApp() {
        startSdk(builder(1).needRateUsDialog(true));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        assertFalse(iim.isRated());
        // 无 Play 商店: 应用内评价失败, 退回评分对话框
        iim.rateUsInApp();
        // The fallback arrives asynchronously, so the test waits for a dialog to exist.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Us", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's pending work, so the rated flag and the toast are set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(iim.isRated());
        // Rating tries to open the store, which is not installed, hence this toast.
        assertEquals("Google Play store is not installed!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoresShowTheDialogOnlyWhenWantedAndItCanBeDismissed() {
        startSdk(builder(1).appStoreCode(33));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        iim.rateUsInApp();
        runFor(300);
        // Without the flag no dialog appears, even after 300 ms.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        iim.setNeedRateUsDlg(true);
        iim.rateUsInApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        iim.dissmissRateUs();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog does not count as rating.
        assertFalse(iim.isRated());
    }
}
