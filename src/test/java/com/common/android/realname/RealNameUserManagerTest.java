/*
 * Exercises real-name verification and play-time limits on Robolectric's clock. Each test sets
 * local time with at(), opens a UserStore over the host and seeds UserRecords. It then either
 * starts a session for a stored uuid and drives the dialogs and banners shown, or calls
 * checkToggleAvoidDropInGame directly. id() builds valid 18-digit ids with the GB 11643 check
 * character, and verify() runs RealNameVerifier and turns its callback into a string. stopRealName
 * destroys the manager after each test.
 */
package com.common.android.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.SdkTestCase;
import com.common.android.realname.verify.IdValidator;
import com.common.android.realname.verify.RealNameHelper;
import com.common.android.realname.verify.RealNameVerifier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 实名认证与防沉迷。RealNameUserManager 的时钟 (System.currentTimeMillis) 由 Robolectric 的假时钟代替,
 * 夜间/节假日规则因此与运行时刻无关。它不访问网络: getNetworkTime() (NTP, time-a.nist.gov) 无人调用。
 */
public class RealNameUserManagerTest extends SdkTestCase {
    /**
     * One minute in milliseconds; seeded play times are stored in milliseconds.
     */
    private static final long MIN = 60_000L;
    private UserStore store;
    /**
     * Seed counter that gives each record a distinct create time and birth day.
     */
    private int created;

    @After
    public void stopRealName() {
        // Destroys the singleton so the next test starts with a new manager.
        RealNameUserManager.destory();
    }

    /** 把 Robolectric 时钟拨到本地时间 (只能向前) */
    private static void at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months are 0-based, hence month - 1; clear() has already zeroed the seconds and
        // milliseconds.
        c.set(year, month - 1, day, hour, minute);
        // Robolectric returns false instead of moving the clock back, which fails the test.
        assertTrue(SystemClock.setCurrentTimeMillis(c.getTimeInMillis()));
    }

    /** 18 位身份证号: 地区 + 出生日期 + 顺序码 002 + GB 11643 校验码 */
    static String id(String area, String birth) {
        // The 17-digit body is a 6-digit area, an 8-digit yyyyMMdd birth date and sequence 002.
        String body = area + birth + "002";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The check character is indexed by the weighted sum mod 11. For 110105 and 19491231 the
        // sum is 167; 167 mod 11 is 2 and index 2 is X, giving 11010519491231002X.
        return body + "10X98765432".charAt(sum % 11);
    }

    /**
     * Birth date this many years before the current calendar date, shifted plusDays later, as
     * yyyyMMdd; plusDays 1 leaves the holder one day short of that age.
     */
    static String birthYearsAgo(int years, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return String.format("%1$tY%1$tm%1$td", c);
    }

    private UserRecord seed(String uuid, String name, long age, long guestMinutes, long todayMinutes, String date) {
        UserRecord r = new UserRecord();
        r.setUuid(uuid);
        r.setNickName("");
        r.setRealName(name);
        // Guests get an empty person id. Named users get a valid id born on 2000-01-0d with d =
        // created % 9 + 1, read before the increment below, so the first seed is born on the 1st.
        r.setPersonId(name.isEmpty() ? "" : id("110105", "2000010" + (created % 9 + 1)));
        r.setAge(age);
        // Create times follow seed order: 1, 2, 3 and so on.
        r.setCreateTime((long) ++created);
        r.setLastPlayDate(date);
        r.setGuestPlayTime(guestMinutes * MIN);
        r.setTodayPlayTime(todayMinutes * MIN);
        store.insertUser(r);
        // Returns the record as read back from the store.
        return store.findUserByUuid(uuid);
    }

    /** 宿主启动, 上次的玩家是 currentUuid (null 为首次安装), 游戏以健康游戏忠告开始会话 */
    private void startSession(String currentUuid) {
        if (currentUuid != null) {
            // Stores the last player's uuid where the session start reads it; with null nothing is
            // written, as on a fresh install.
            InternalInterfaceManager.updateLocalJsonConfig("CurrentRealNameUserUUID", currentUuid);
        }
        RealNameUserManager.getInstance().startWithGameWarning();
    }

    private void openStore() {
        startHost();
        store = new UserStore(host);
    }

    private static Dialog waitForDialog(int viewId) {
        // An earlier dialog can still be the latest one, so the wait also requires the given view
        // inside it.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null, 20000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void firstStartAsksForTheRealNameAndStoresAVerifiedMinor() {
        at(2025, 6, 10, 12, 0);
        openStore();
        startSession(null);
        ViewGroup content = host.findViewById(android.R.id.content);
        // The game warning is the last view added to the content frame.
        View warning = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, warning.getVisibility());

        AlertDialog dialog = (AlertDialog) waitForDialog(R.id.dialog_input_personal_id);
        // The warning is hidden once the id dialog is up.
        assertEquals(View.GONE, warning.getVisibility());
        String uuid = InternalInterfaceManager.getLocalJsonConfig("CurrentRealNameUserUUID");
        assertFalse(store.findUserByUuid(uuid).isVerified());

        ((EditText) dialog.findViewById(R.id.dialog_input_name)).setText("张三");
        EditText personId = dialog.findViewById(R.id.dialog_input_personal_id);
        String minor = id("110105", birthYearsAgo(10, 0));
        // Same id with the last character swapped for a wrong check: "1" if it was "0", otherwise
        // "0".
        personId.setText(minor.substring(0, 17) + (minor.charAt(17) == '0' ? '1' : '0'));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> host.getString(R.string.realname_dlg_error_person_id).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // A bad id keeps the dialog open after the error toast.
        assertTrue(dialog.isShowing());

        personId.setText(minor);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> store.findUserByUuid(uuid).isVerified() && !dialog.isShowing(), 20000);
        UserRecord user = store.findUserByUuid(uuid);
        assertFalse(user.isAdult());
        assertEquals("张三", user.getRealName());
        // getPlayerNames lists the verified name.
        assertEquals("张三", store.getPlayerNames());
        assertEquals(host.getString(R.string.realname_dlg_success), ((TextView) host.findViewById(R.id.msgBannerContentBody)).getText().toString());
    }

    @Test
    public void guestWhoseHourIsUsedUpIsAskedToVerify() {
        at(2025, 6, 10, 12, 0);
        openStore();
        // A guest (empty name) with 60 guest minutes, who last played the day before.
        seed("guest-uuid", "", 0, 60, 0, "2025-06-09");
        startSession("guest-uuid");

        Dialog limit = waitForDialog(R.id.btnOK);
        assertEquals(host.getString(R.string.avoid_drop_in_dlg_title2), text(limit, R.id.dialog_title));
        assertEquals(host.getString(R.string.avoid_drop_in_dlg_verify), text(limit, R.id.btnOK));
        limit.findViewById(R.id.btnOK).performClick();
        waitForDialog(R.id.dialog_input_personal_id);
        // Starting the session moved the last play date to today.
        assertEquals("2025-06-10", store.findUserByUuid("guest-uuid").lastPlayDate);
    }

    @Test
    public void minorOverTheDailyLimitIsToldToQuit() {
        at(2025, 6, 10, 12, 0);
        openStore();
        // A minor who has already played 90 minutes today.
        seed("minor-uuid", "李四", 12, 0, 90, "2025-06-10");
        startSession("minor-uuid");
        runUntil(() -> host.findViewById(R.id.msgBannerCancel) != null, 10000);
        host.findViewById(R.id.msgBannerCancel).performClick();

        Dialog warning = waitForDialog(R.id.btnOK);
        // The child warning text is formatted with 0.
        assertEquals(String.format(host.getString(R.string.avoid_drop_in_dlg_content_child), 0), text(warning, R.id.dialog_content));
        assertEquals(host.getString(R.string.avoid_drop_in_dlg_quit), text(warning, R.id.btnOK));
    }

    @Test
    public void adultSwitchesPlayerFromTheList() {
        at(2025, 6, 10, 12, 0);
        openStore();
        seed("adult-uuid", "王五", 30, 0, 0, "2025-06-10");
        seed("minor-uuid", "李四", 12, 0, 0, "2025-06-10");
        startSession("adult-uuid");
        runUntil(() -> host.findViewById(R.id.msgBannerOK) != null, 10000);
        host.findViewById(R.id.msgBannerOK).performClick();

        runUntil(() -> host.findViewById(R.id.realNameUsers) != null, 5000);
        ListView players = host.findViewById(R.id.realNameUsers);
        // Both named players are listed, with the current one first.
        assertEquals(2, players.getAdapter().getCount());
        assertEquals("王五", players.getAdapter().getItem(0));
        // Picking the current player only shows a toast; picking the other one asks for
        // confirmation.
        players.performItemClick(null, 0, 0);
        runUntil(() -> host.getString(R.string.realname_msg_already_current_user).equals(ShadowToast.getTextOfLatestToast()), 5000);
        players.performItemClick(null, 1, 1);
        Dialog confirm = waitForDialog(R.id.btnOK);
        assertEquals(host.getString(R.string.realname_dlg_change_account), text(confirm, R.id.dialog_content));
    }

    @Test
    public void playTimeRulesFollowTheClock() {
        at(2025, 6, 7, 12, 0);
        openStore();
        UserRecord adult = seed("adult-uuid", "王五", 30, 0, 0, "2025-06-07");
        UserRecord minor = seed("minor-uuid", "李四", 12, 0, 90, "2025-06-07");
        UserRecord minor89 = seed("minor89-uuid", "赵六", 12, 0, 89, "2025-06-07");
        UserRecord guest = seed("guest-uuid", "", 0, 59, 0, "2025-06-07");
        UserRecord guestUp = seed("guestUp-uuid", "", 0, 60, 0, "2025-06-07");
        startSession("adult-uuid");
        runUntil(() -> host.findViewById(R.id.msgBannerOK) != null, 10000);
        RealNameUserManager manager = RealNameUserManager.getInstance();

        // 06-07 不是节假日 (列表里只有 2019-06-07)
        assertEquals(90005, manager.checkToggleAvoidDropInGame(minor));
        // A minor is expected to get 90005 at 90 minutes today and 90000 at 89, so the non-holiday
        // limit is reached at 90 minutes.
        assertEquals(90000, manager.checkToggleAvoidDropInGame(minor89));
        at(2025, 6, 10, 12, 0);
        assertEquals(90000, manager.checkToggleAvoidDropInGame(minor)); // 新的一天, 当天时间清零
        assertEquals(90000, manager.checkToggleAvoidDropInGame(guest));
        // Guest total: 60 minutes gives 90003 and 59 gives 90000; adults get 90001 at every hour
        // checked here.
        assertEquals(90003, manager.checkToggleAvoidDropInGame(guestUp));
        assertEquals(90001, manager.checkToggleAvoidDropInGame(adult));
        at(2025, 6, 10, 22, 0);
        // 22:00 and 07:59 both give 90002 for guests and minors; at 08:01 play is allowed again.
        assertEquals(90002, manager.checkToggleAvoidDropInGame(guest));
        assertEquals(90001, manager.checkToggleAvoidDropInGame(adult));
        at(2025, 6, 11, 7, 59);
        assertEquals(90002, manager.checkToggleAvoidDropInGame(minor));
        at(2025, 6, 11, 8, 1);
        assertEquals(90000, manager.checkToggleAvoidDropInGame(guest));

        at(2025, 10, 1, 12, 0); // 国庆: 三小时
        // Seeded after the clock moves, so its last play date is today.
        UserRecord holiday = seed("holiday-uuid", "钱七", 12, 0, 179, "2025-10-01");
        assertEquals(90000, manager.checkToggleAvoidDropInGame(holiday));
        store.addTodayPlayTime(MIN, "holiday-uuid");
        // One more minute reaches 180, the holiday limit, and the expected code becomes 90004.
        assertEquals(90004, manager.checkToggleAvoidDropInGame(holiday));
    }

    @Test
    public void userStoreKeepsGuestTimeAndResetsTodaysTimeOnANewDay() {
        at(2025, 6, 10, 12, 0);
        openStore();
        assertNull(store.findUserByUuid("nobody"));
        // Unknown uuids read as no record and zero play time, not null.
        assertEquals(0L, (long) store.getGuestPlayTime("nobody"));
        assertEquals(0L, (long) store.getTodayPlayTime("nobody"));

        seed("guest-uuid", "", 0, 10, 30, "2025-06-10");
        seed("player-uuid", "王五", 30, 0, 0, "2025-06-10");
        store.addGuestPlayTime(MIN, "guest-uuid");
        store.addTodayPlayTime(MIN, "guest-uuid");
        // Minutes add onto the seeded values: guest 10 + 1 = 11, today 30 + 1 = 31.
        store.updatePlayDate("2025-06-10", "guest-uuid");
        assertEquals(11 * MIN, (long) store.getGuestPlayTime("guest-uuid"));
        assertEquals(31 * MIN, (long) store.getTodayPlayTime("guest-uuid"));
        at(2025, 6, 11, 0, 1);
        // A new day resets today's time while the guest time stays.
        assertEquals(0L, (long) store.getTodayPlayTime("guest-uuid"));
        assertEquals(11 * MIN, (long) store.getGuestPlayTime("guest-uuid"));
        // Guests with an empty name are not listed.
        assertEquals("王五", store.getPlayerNames());
        assertEquals("player-uuid", store.findUserByName("王五").getUuid());
    }

    @Test
    public void idValidatorAndVerifierFollowGb11643() throws Exception {
        assertEquals("11010519491231002X", id("110105", "19491231")); // 国标示例
        assertTrue(IdValidator.isValid("张三", "11010519491231002X"));
        // A blank name fails even with a valid id.
        assertFalse(IdValidator.isValid(" ", "11010519491231002X"));
        assertFalse(IdValidator.isValid("张三", "110105194912310021")); // 校验码错
        assertFalse(IdValidator.isValid("张三", "11010519491231002x")); // 小写 x
        assertFalse(IdValidator.isValid("张三", id("990105", "19491231"))); // 无此省份
        assertFalse(IdValidator.isValid("张三", id("110105", birthYearsAgo(0, 1)))); // 未来日期
        // 17 characters, one short.
        assertFalse(IdValidator.isValid("张三", id("110105", "19491231").substring(1)));
        String feb30 = id("110105", "19990230");
        assertFalse(IdValidator.isValid("张三", feb30));
        try {
            IdValidator.isValidPersonId(feb30);
            fail("19990230 is no date");
        } catch (ParseException expected) {
        }

        // Exactly 18 years gives age 18; one day younger gives 17.
        assertEquals("0000 18", verify("张三", id("110105", birthYearsAgo(18, 0))));
        assertEquals("0000 17", verify("张三", id("110105", birthYearsAgo(18, 1))));
        assertEquals("failure", verify("", "11010519491231002X"));
        assertEquals("failure", verify("张三", feb30));
    }

    /** 认证结果: 成功为 "code age", 失败为 "failure" (非 0000 且有说明); 回调须不在调用线程 */
    private static String verify(String name, String personId) throws InterruptedException {
        // The callback arrives on another thread; the queue hands its string back, and the 10 s
        // poll returns null if no callback comes.
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        Thread caller = Thread.currentThread();
        RealNameVerifier.verify(RealNameHelper.getConfig(), name, personId, new RealNameVerifier.VerifyCallback() {
            public void onSuccess(RealNameVerifier.VerifyResult r) {
                // Success on the caller thread becomes "caller thread", which fails the equality
                // check.
                out.add(Thread.currentThread() == caller ? "caller thread" : r.code + " " + r.age);
            }

            public void onFailure(RealNameVerifier.VerifyResult r) {
                // A failure counts only if it has a non-0000 code and a non-empty message and
                // arrives on another thread.
                out.add(Thread.currentThread() != caller && !"0000".equals(r.code) && !r.message.isEmpty() ? "failure" : "bad failure");
            }
        });
        return out.poll(10, TimeUnit.SECONDS);
    }
}
