/*
 * Runs an age-verification and play-time limiting flow for the app. A lazily created singleton
 * reads the current player UUID from local JSON config, loads that player's record from a
 * UserStore, and decides whether to show a welcome banner, a player list or a real-name entry
 * dialog. A java.util.Timer ticks every HEART_BEAT_RATE milliseconds, adds that interval to the
 * player's guest and daily play time, classifies the player with checkToggleAvoidDropInGame and
 * posts the resulting 9000x code to a main-looper Handler, which either stops the timer or shows a
 * blocking dialog. The dialog, count-down timer, handler, timer and store are fields shared by all
 * these paths; startSession, reached from startWithGameWarning's count-down, creates the store and
 * handler that the other methods then use. Dialogs that end in quitting call exitApp, which
 * releases these fields and ends the process.
 */
package com.common.android.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.realname.verify.IdValidator;
import com.common.android.realname.verify.RealNameHelper;
import com.common.android.realname.verify.RealNameVerifier;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class RealNameUserManager
{

    /**
     * Log tag passed to TLog and Log calls.
     */
    private static String TAG = RealNameUserManager.class.getSimpleName();
    /**
     * Singleton built on demand by ensureInstance; destory sets it back to null, so the next
     * getInstance call builds a fresh manager with empty fields.
     */
    private static RealNameUserManager instance;
    
    /**
     * Heartbeat period in milliseconds, and also the amount of play time credited to the player on
     * each tick. The field is not final because startSession shrinks it to 10 seconds in debug
     * test mode.
     */
    private static long HEART_BEAT_RATE = (long) 1000 * 60 * 1;
    /**
     * Guest trial limit and the base unit for the minor limits, 3,600,000 ms; test mode replaces
     * it with 60,000 ms.
     */
    private static long LIMIT_ONE_HOUR = (long) 1000 * 60 * 60;
    /**
     * One and a half hours, 3,600,000 × 1.5 = 5,400,000 ms. It is computed once from
     * LIMIT_ONE_HOUR, so startSession recomputes it after changing that field, giving 90,000 ms in
     * test mode.
     */
    private static long LIMIT_ONE_HALF_HOUR = (long)(LIMIT_ONE_HOUR * 1.5);
    
    /**
     * The single dialog currently built by showAlertDialog or showRealNameDialog. Both check
     * isShowing on it to avoid stacking a second dialog, and every button handler sets it back to
     * null after dismissing.
     */
    private AlertDialog dialog = null;
    /**
     * Heartbeat timer; at most one exists because startAvoidDropTimer cancels the previous one
     * before creating another.
     */
    private Timer avoidDropTimer;
    /**
     * True from submitting the real-name form until the verifier answers; the dialog's negative
     * button ignores clicks while it is set.
     */
    private boolean verifying = false;
    /**
     * Created once in startSession; most methods here dereference it, so they depend on
     * startSession having run.
     */
    private UserStore userStore;
    /**
     * Record of the player in the current session, looked up by the UUID stored under
     * CurrentRealNameUserUUID.
     */
    private UserRecord currentUser;
    /**
     * Holds the most recently started count-down; each new banner or the startup warning
     * overwrites it, and release cancels whatever it holds.
     */
    private CountDownTimer countDownTimer;
    
    /**
     * Set while showAlertDialog's one-second delayed build is queued, so a second request arriving
     * during that gap is dropped instead of queued.
     */
    private boolean dialogPending = false;
    /**
     * Main-looper handler created by initHandler; it receives result codes from the heartbeat
     * thread and the session code and shows the matching dialog on the UI thread.
     */
    private Handler handler;
    /**
     * NTP host that getNetworkTime queries.
     */
    public final static String TIME_SERVER = "time-a.nist.gov";  
    /**
     * Cancels the current instance's count-down, handler messages and heartbeat and closes its
     * store, then clears the singleton. With no instance it only clears the field.
     */
    public static void destory()
    {
        if(instance != null)
        {
            instance.release();
        }
        instance = null;
        
    }

    public static RealNameUserManager getInstance()
    {
        // Creates the manager on first use; the constructor sets nothing, so state arrives later
        // through startSession.
        ensureInstance();
        return instance;
    }

    
    /**
     * Asks the NTP server for the time over UDP and returns the server's receive timestamp as
     * epoch milliseconds. Any failure, such as a lookup error or the 5-second timeout, is rethrown
     * unchanged through rethrow, so checked exceptions escape without a throws clause.
     */
    public static long getNetworkTime() {  
         
        NTPUDPClient timeClient = new NTPUDPClient();  
        InetAddress inetAddress = null;
        try
        {
            // Bounds the wait for a reply to 5,000 ms; without it getTime could block the calling
            // thread for a long time.
            timeClient.setDefaultTimeout(5000);
            inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // The receive timestamp is when the server got the request, converted from NTP format
            // to Java milliseconds.
            return timeInfo.getMessage().getReceiveTimeStamp().getTime();
        }
        catch (Exception e)
        {
            // rethrow the original exception without wrapping it
            throw RealNameUserManager.<RuntimeException>rethrow(e);
        }
      
    }  

    /**
     * 获取当前系统时间（毫秒）并打印日志
     */
    public static long getTime()
    {
        long time = System.currentTimeMillis();
        // The formatted date only feeds the log line; the raw millisecond value is what callers
        // get back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new java.util.Date(time));
        TLog.i(TAG, "Current Date is :" + date);
        return time;
    }

    /**
     * 判断当前时间是否在 [开始时间, 结束时间] 区间内，开始时间不早于结束时间时视为跨天区间
     */
    public static boolean isCurrentInTimeScope(int beginHour, int beginMinute, int endHour, int endMinute)
    {
        boolean result = false;
        // Builds start and end times on today's date with the given hours and minutes, keeping the
        // current seconds. If start is not before end, the window is treated as crossing midnight;
        // otherwise the result is a plain inclusive check.
        long currentTime = getTime();
        
        Time now = new Time();
        now.set(currentTime);
        Time startDate = new Time();
        startDate.set(currentTime);
        startDate.hour = beginHour;
        startDate.minute = beginMinute;
        
        Time endDate = new Time();
        endDate.set(currentTime);
        endDate.hour = endHour;
        endDate.minute = endMinute;
        
        // Wrap-around case, for example 22:00 to 08:00 as used by isNightTime.
        if (!startDate.before(endDate))
        {
            // start time should in previous day
            startDate.set(startDate.toMillis(true) - 24 * 60 * 60 * 1000);
            if (!now.before(startDate) && !now.after(endDate))
            {
                result = true;
            }
            
            // or end time should in next day
            endDate = new Time();
            // startDate now lies in yesterday, so adding one day puts endDate at today's start
            // time; any moment from then on counts as the late-evening part. Example: at 23:30,
            // now is not before today 22:00, so the result is true; at 12:00 neither check matches
            // and false is returned.
            endDate.set(startDate.toMillis(true) + 24 * 60 * 60 * 1000);
            if (!now.before(endDate))
            {
                result = true;
            }
        }
        else
        {
            // Both bounds are inclusive: a time exactly equal to start or end counts as inside.
            if (now.before(startDate) || now.after(endDate))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            
        } 
        
        return result;
    }
  

    /**
     * Restarts the heartbeat: the previous timer is cancelled first so only one ever ticks, and
     * the new task first runs one period after scheduling and then once per period.
     */
    private void startAvoidDropTimer()
    {
        stopAvoidDropTimer();
        avoidDropTimer = new Timer();
        // The task runs on the Timer's own background thread, so it reports to the UI only by
        // posting a message to handler.
        avoidDropTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                TLog.i(TAG, "mAvoidDropInGameTimer running....");
                // Reloads the record on each tick by the UUID in config, so after a player switch
                // the new player's record is the one credited.
                UserRecord record = userStore.findUserByUuid(InternalInterfaceManager
                        .getLocalJsonConfig("CurrentRealNameUserUUID"));
               
                // Ticks while the app is in the background, or with no stored record, credit no
                // time and post no message.
                if (userStore == null || record == null || CustomActivityManager.getInstance().isAppBackground()) {
                    return;
                }
                // Both counters grow by one whole period per tick. With the default 60,000 ms
                // period, 60 foreground ticks add 3,600,000 ms, exactly the guest limit.
                userStore.addGuestPlayTime(HEART_BEAT_RATE, record.getUuid());
                userStore.addTodayPlayTime(HEART_BEAT_RATE, record.getUuid());
                // The classification reads play time back from the store by UUID, so it sees the
                // time just added.
                int result = checkToggleAvoidDropInGame(record);
                // handler is null after release; otherwise the code is delivered to handleMessage
                // on the main thread.
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = result;
                    handler.sendMessage(msg);
                }
            }
            
        }, HEART_BEAT_RATE, HEART_BEAT_RATE);
    }
    
    private void stopAvoidDropTimer()
    {
        // Cancelling discards any scheduled runs; clearing the reference lets startAvoidDropTimer
        // tell no timer is active.
        if (avoidDropTimer != null)
        {
            avoidDropTimer.cancel();
            avoidDropTimer = null;
        }
    }


    /**
     * Switch to a player from the player name list. After confirmation the player's UUID is saved
     * and the app exits.
     * @param playerName
     * @param callback
     */
    public void changePlayer(String playerName, final Callback callback)
    {
        // An empty name returns without showing anything and without invoking callback.
        if (TextUtils.isEmpty(playerName))
        {
            Log.e(TAG, "changePlayer: Player real name can not be a null obect!");
            return;
        }
        // Picking the player already in use only shows a toast on the UI thread; no dialog opens
        // and callback is not invoked.
        if(currentUser != null && playerName.equals(currentUser.getRealName()))
        {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(CustomActivityManager.getInstance().getTopActivity(), AppUtils.getString(R.string.realname_msg_already_current_user), Toast.LENGTH_SHORT).show();
                }
            });
              
            return;
        }
        // When no stored record has this name nothing happens, and callback is not invoked either.
        final UserRecord record = userStore.findUserByName(playerName);
        if (record != null)
        {
            String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);

            String btnOK = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
            String btnCancel = AppUtils.getString(R.string.realname_dlg_cancel);
            // Confirming saves the chosen player's UUID as current and exits; the switch takes
            // effect when the next process start runs startSession with that UUID. Cancelling runs
            // the caller's callback.
            showAlertDialog(title, AppUtils.getString(R.string.realname_dlg_change_account),
                    btnOK, new Callback() {
                        @Override
                        public void onResult()
                        {
                            InternalInterfaceManager.updateLocalJsonConfig(
                                    "CurrentRealNameUserUUID",
                                    record.getUuid());
                            exitApp();
                        }
                    }, btnCancel,  callback);
           
        }
    }

    /**
     * Maps a record to a result code, first match wins: 90001 verified adult, 90002 night time,
     * 90003 unverified with guest time at or over LIMIT_ONE_HOUR, 90004 verified minor on a
     * holiday with today's time at or over three hours, 90005 verified minor on another day at or
     * over one and a half hours, otherwise 90000. Example: a verified minor on a weekday with
     * 5,400,000 ms today gets 90005; with 5,340,000 ms, 90000.
     */
    public int checkToggleAvoidDropInGame(UserRecord currentRecord)
    {
        // Checked before night time, so verified adults are never blocked at night and their timer
        // gets stopped by the 90001 handler.
        if (currentRecord.isVerified() && currentRecord.isAdult())
        {
            return 90001;
        } 
        else if (isNightTime())
        {
            return 90002;
        }
        else if (!currentRecord.isVerified())
        {
            // Guest time is cumulative across days, not reset daily like the verified player's
            // counter.
            Long duration = userStore.getGuestPlayTime(currentRecord.getUuid());
            if (duration >= LIMIT_ONE_HOUR)
            {
                return 90003;
            }
        }
        else
        {
            Long duration = userStore.getTodayPlayTime(currentRecord.getUuid());
            if (isHolidayToday())
            {
                // 3 × 3,600,000 = 10,800,000 ms on holidays.
                if (duration >= LIMIT_ONE_HOUR * 3)
                {
                    return 90004;
                }
                
            } else if (duration >= LIMIT_ONE_HALF_HOUR) 
            {
                return 90005;
            }
        }
        // 90000 means no limit reached; the handler ignores it and the heartbeat keeps running.
        return 90000;
    }

    /**
     * Asks for confirmation, then forgets the current player UUID and exits; the next startSession
     * finds no UUID and starts a new guest. Cancel passes a null callback, so it only closes the
     * dialog.
     */
    public void logout()
    {
        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title4);
        String btnOK = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
        

        String btnCancel = AppUtils.getString(R.string.realname_dlg_cancel);
        showAlertDialog(title, AppUtils.getString(R.string.realname_dlg_logout), btnOK,
                new Callback() {
                    @Override
                    public void onResult()
                    {
                        InternalInterfaceManager.cleanLocalValuce("CurrentRealNameUserUUID");
                        exitApp();
                    }
                }, btnCancel,  null);
    }
    
    /**
     * Overlays a banner that slides down on the top activity's content view and closes after
     * duration milliseconds or on a button tap. Empty button text hides that button. When the
     * count-down runs out, the banner is hidden and onCancelCallback runs, so a timeout acts like
     * a cancel tap.
     */
    public void showMessageBanner(final long duration, final String content, final String btnOKTxt, final Callback onOKCallBack, final String btnCancelTxt, final Callback onCancelCallback)
    {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();

        // Without a top activity nothing is shown and neither callback ever runs.
        if (activity == null) {
            return;
        }


        BaseApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup rootContainer = activity.findViewById(android.R.id.content);
                if (rootContainer != null) {
                    // Inflated against the container for its layout params but not attached, so
                    // the addView call below attaches it exactly once; clickable keeps touches
                    // from reaching the views underneath.
                    final View msgBannerView = LayoutInflater.from(activity).inflate(R.layout.layout_msg_banner,  rootContainer, false);
                    msgBannerView.setClickable(true);
                    rootContainer.addView(msgBannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    final ViewGroup msgBannerContent = msgBannerView.findViewById(R.id.msgBannerContent);
                    // Hidden until the animation starts 100 ms later, so the content does not
                    // flash in its final position before sliding in.
                    msgBannerContent.setVisibility(View.INVISIBLE);
                    TextView msgBannerContentBody = msgBannerView.findViewById(R.id.msgBannerContentBody);
                    msgBannerContentBody.setText(content);

                    // Moves from one of its own heights above (−1 relative to self) down to its
                    // normal place in 200 ms.
                    final TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    translateAnimation.setDuration(200);

                    msgBannerContent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgBannerContent.setVisibility(View.VISIBLE);
                            msgBannerContent.startAnimation(translateAnimation);

                        }
                    }, 100);
                    final TextView btnOK = msgBannerView.findViewById(R.id.msgBannerOK);
                    if (TextUtils.isEmpty(btnOKTxt)) {
                        btnOK.setVisibility(View.GONE);
                    } else {
                        btnOK.setText(btnOKTxt);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The banner is hidden, not removed, so it stays in the container
                                // as a GONE view.
                                msgBannerView.setVisibility(View.GONE);
                                // Cancelling stops onFinish from also running the cancel callback
                                // after the OK tap.
                                countDownTimer.cancel();
                                if (onOKCallBack != null) {
                                    onOKCallBack.onResult();
                                }
                            }
                        });
                    }


                    TextView btnCancel = msgBannerView.findViewById(R.id.msgBannerCancel);
                    if (TextUtils.isEmpty(btnCancelTxt)) {
                        btnCancel.setVisibility(View.GONE);
                    } else {
                        btnCancel.setText(btnCancelTxt);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same hide-and-cancel sequence as OK; cancelling the count-down
                                // keeps onFinish from running onCancelCallback a second time.
                                msgBannerView.setVisibility(View.GONE);
                                countDownTimer.cancel();
                                if (onCancelCallback != null) {
                                    onCancelCallback.onResult();
                                }
                            }
                        });
                    }

                    // Assigned in the same UI task that set the listeners, so it is in place
                    // before any tap can call cancel on it. Ticks every 50 ms.
                    countDownTimer = new CountDownTimer(duration, 50) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!TextUtils.isEmpty(btnOKTxt)) {
                                // Adding 1 rounds the seconds up so the label never shows 0 while
                                // time remains. Example: with 5,000 ms duration, 4,960 ms left
                                // shows (5)s and 950 ms left shows (1)s.
                                btnOK.setText(String.format(btnOKTxt + "(%d)s", (millisUntilFinished / 1000) + 1));
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Timeout path: hides the banner and treats it as a cancel.
                            msgBannerView.setVisibility(View.GONE);
                            if (onCancelCallback != null) {
                                onCancelCallback.onResult();
                            }
                        }
                    };
                    countDownTimer.start();
                }

            }
        });
        
    }



    /**
     * Show all player user name list from local user record store
      * @param cancelCallback
     */
    public synchronized void showPlayerList(boolean showNewBtn, final Callback cancelCallback) 
    {
        // Builds a full-screen player picker. Names come from the store as one comma-separated
        // string; when it is empty nothing is shown and cancelCallback is not run. A row tap goes
        // to changePlayer, the optional new-player button starts a fresh guest, and cancel hides
        // the picker and runs cancelCallback.
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        
        if (activity == null) {
            return;
        }
        String playerList = userStore.getPlayerNames();
        if (TextUtils.isEmpty(playerList))
        {
            return;
        }

        ViewGroup rootContainer = activity.findViewById(android.R.id.content);
        if (rootContainer != null) {
            // Inflated unattached and then added with MATCH_PARENT params; clickable stops touches
            // from passing to the game below.
            final View changePlayerContainer = LayoutInflater.from(activity).inflate(R.layout.layout_change_player, rootContainer, false);
            changePlayerContainer.setClickable(true);
            rootContainer.addView(changePlayerContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ViewGroup realNameContent = changePlayerContainer.findViewById(R.id.realNameContent);
            // Kept invisible until the 100 ms delayed slide-in, as in showMessageBanner.
            realNameContent.setVisibility(View.INVISIBLE);
            final TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(200);
            realNameContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    realNameContent.setVisibility(View.VISIBLE);
                    realNameContent.startAnimation(translateAnimation);
                }
            }, 100);
            TextView btnNew = changePlayerContainer.findViewById(R.id.realNameNew);

            if (showNewBtn) {
                btnNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                        String btnOK = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                        String btnCancel = AppUtils.getString(R.string.realname_dlg_cancel);
                        // Confirming swaps in a brand-new guest; cancelling runs cancelCallback
                        // and leaves the picker open.
                        showAlertDialog(title, AppUtils.getString(R.string.realname_dlg_change_account2),
                                btnOK, new Callback() {
                                    @Override
                                    public void onResult() {
                                        changePlayerContainer.setVisibility(View.GONE);
                                        String uuid = UUID.randomUUID().toString();
                                        // The UUID has to be in config before createUserRecord,
                                        // which reads the UUID from there rather than taking it as
                                        // a parameter.
                                        InternalInterfaceManager.updateLocalJsonConfig(
                                                "CurrentRealNameUserUUID",
                                                uuid);
                                        createUserRecord();
                                        // Looked up again so currentUser is the stored record just
                                        // inserted.
                                        currentUser = userStore.findUserByUuid(uuid);

                                        // The new guest starts with zero guest time, and the
                                        // heartbeat begins crediting it one period later.
                                        startAvoidDropTimer();

                                        showRealNameDialog();

                                    }
                                }, btnCancel, cancelCallback);
                    }
                });
            } else {
                // Callers pass false when no current verified player exists, such as the guest
                // path in startSession.
                btnNew.setVisibility(View.GONE);
            }
            TextView btnCancel = changePlayerContainer.findViewById(R.id.realNameCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePlayerContainer.setVisibility(View.GONE);
                    if (cancelCallback != null) {
                        cancelCallback.onResult();
                    }
                }
            });

            // Each comma-separated entry becomes one row; the tapped position indexes the same
            // array to get the name back.
            final String[] names = playerList.split(",");

            ListView userList = changePlayerContainer.findViewById(R.id.realNameUsers);
            userList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
            userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String playerName = names[position];

                    // The picker stays on screen; changePlayer either shows a toast or opens a
                    // confirmation dialog over it.
                    changePlayer(playerName, cancelCallback);

                }
            });
        }

       
    }

    /**
     * Entry point of the whole flow: shows a full-screen warning layout for 3 seconds, then hides
     * it and calls startSession. Without a top activity or content view it returns early and the
     * session never starts.
     */
    public synchronized void startWithGameWarning()
    {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        
        if (activity == null) {
            return;
        }

        ViewGroup rootContainer = activity.findViewById(android.R.id.content);
        if (rootContainer == null) {
            return;
        }
        final View splash = LayoutInflater.from(activity).inflate(R.layout.layout_game_warning,  rootContainer, false);
        // Clickable so taps during the 3 seconds do not reach the game beneath.
        splash.setClickable(true);
        rootContainer.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only onFinish matters; the 50 ms ticks do nothing.
        countDownTimer = new CountDownTimer(3000, 50) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                splash.setVisibility(View.GONE);
                startSession();
            }
        };
        countDownTimer.start();
    }

    /**
     * Inserts a blank guest record keyed by the UUID in config, with age 0, both play counters at
     * 0 and today as the last play date. The UUID must already be in config; with no store nothing
     * is saved.
     */
    private void createUserRecord()
    {
        UserRecord record = new UserRecord();
        String uuid = InternalInterfaceManager
                .getLocalJsonConfig("CurrentRealNameUserUUID");
        record.setUuid(uuid);
        record.setNickName("");
        record.setRealName("");
        record.setPersonId("");
        // Age 0 is what the record holds until a successful verification stores the verifier's
        // age.
        record.setAge(0l);
        Long time = getTime();
        record.setCreateTime(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new java.util.Date(time));
        record.setLastPlayDate(date);
        record.setGuestPlayTime(0l);
        record.setTodayPlayTime(0l);
        if (userStore != null)
        {
            userStore.insertUser(record);
        }
    }

    /**
     * The lock is only taken while no instance exists; the second check inside stops two threads
     * that both saw null from building two managers.
     */
    private static void ensureInstance()
    {
        if (instance == null)
        {
            synchronized (RealNameUserManager.class)
            {
                if (instance == null)
                {
                    instance = new RealNameUserManager();

                }
            }
        }
    }

    /**
     * Waits one second on the shared thread pool, then builds the name and ID form on the UI
     * thread. If a dialog is already showing, or no activity is on top, the request is dropped.
     */
    private void showRealNameDialog()
    {
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                BaseApplication.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Only one dialog at a time: any dialog held in the field, including an
                        // avoid-drop alert, makes this request do nothing.
                        if (dialog != null && dialog.isShowing()) {
                            return;
                        }
                        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
                        if (activity == null) {
                            return;
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        View body = inflater.inflate(R.layout.dlg_layout_realname, null, false);
                        final EditText nameInput = body.findViewById(R.id.dialog_input_name);
                        final EditText idInput = body.findViewById(R.id.dialog_input_personal_id);
                        final FrameLayout progressView = body.findViewById(R.id.dlg_progress);
                        // Limits the ID field to the digits and an uppercase X, shown with the
                        // phone keypad.
                        idInput.setKeyListener(new NumberKeyListener() {
                            @Override
                            protected char[] getAcceptedChars() {
                                return new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'X'};
                            }

                            @Override
                            public int getInputType() {
                                return InputType.TYPE_CLASS_PHONE;
                            }
                        });
                        builder.setView(body);
                        // Not cancelable, so back or outside taps cannot close the form; only the
                        // buttons can.
                        builder.setCancelable(false);
                        // Listeners are left null here and set on the buttons after show, because
                        // the default button handling always dismisses; a direct listener lets the
                        // form stay open when input fails validation.
                        builder.setPositiveButton(AppUtils.getString(R.string.realname_dlg_ok), null);
                        builder.setNegativeButton(AppUtils.getString(R.string.realname_dlg_cancel), null);
                        dialog = builder.create();
                        if (dialog.isShowing()) {
                            return;
                        }
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String realName = nameInput.getText().toString();
                                final String personId = idInput.getText().toString();
                                // validateRealName shows a toast and returns false for bad input,
                                // so nothing is sent and the form stays open.
                                if (validateRealName(realName, personId)) {
                                    RealNameVerifier.verify(RealNameHelper.getConfig(), realName, personId, new RealNameVerifier.VerifyCallback() {
                                        @Override
                                        public void onSuccess(final RealNameVerifier.VerifyResult result) {
                                            BaseApplication.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // UI changes from the verifier callback are posted
                                                    // to the UI thread; the success path closes the form
                                                    // whatever the result code.
                                                    verifying = false;
                                                    progressView.setVisibility(View.GONE);
                                                    // Only result code "0000" counts as success; any
                                                    // other code shows the verifier's message in an
                                                    // error banner.
                                                    if ("0000".equals(result.code)) {
                                                        showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_success), null, null, null, null);
                                                    } else {
                                                        showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_error) + result.message, null, null, null, null);
                                                    }
                                                    dialog.dismiss();
                                                    dialog = null;
                                                }
                                            });
                                            // The record updates below run on the callback's own
                                            // thread after the UI post; a non-success code leaves
                                            // all stored records unchanged.
                                            if (!"0000".equals(result.code)) {
                                                return;
                                            }
                                            // If this ID already belongs to a stored record, that
                                            // record becomes current, the temporary record under
                                            // the config UUID is deleted and config points to the
                                            // old UUID, so one person keeps one record and its
                                            // play history.
                                            UserRecord selected = userStore.findUserByPersonId(personId);
                                            if (selected != null) {
                                                // Navigate to old id
                                                currentUser = selected;
                                                String unknownUserId = InternalInterfaceManager.getLocalJsonConfig("CurrentRealNameUserUUID");
                                                userStore.deleteUser(unknownUserId);
                                                InternalInterfaceManager.updateLocalJsonConfig("CurrentRealNameUserUUID", selected.getUuid());

                                            } else {
                                                // A new ID stays on the record of the current config
                                                // UUID.
                                                currentUser = userStore.findUserByUuid(InternalInterfaceManager.getLocalJsonConfig("CurrentRealNameUserUUID"));
                                            }

                                            if (currentUser != null) {
                                                // The verifier's age string is parsed as an int and
                                                // stored as a Long; name and ID are saved with it so
                                                // isVerified and isAdult can judge the record later.
                                                currentUser.setAge(Long.valueOf(Integer.parseInt(result.age)));
                                                currentUser.setRealName(realName);
                                                currentUser.setPersonId(personId);
                                                userStore.updateUser(currentUser);
                                            }

                                        }

                                        @Override
                                        public void onFailure(final RealNameVerifier.VerifyResult result) {
                                            BaseApplication.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    verifying = false;
                                                    progressView.setVisibility(View.GONE);
                                                    // Failure leaves the form open so the player can
                                                    // retry or cancel.
                                                    showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_failed) + "\n" + result.message, null, null, null, null);
                                                }
                                            });
                                        }
                                    });
                                    // Set right after the request is sent; the negative button
                                    // checks it to avoid closing the form mid-request.
                                    verifying = true;
                                    BaseApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                }
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While a request is pending the tap is ignored. Otherwise the
                                // form closes, and a guest whose trial hour is used up is sent out
                                // of the app instead of back into the game.
                                if (!verifying) {
                                    dialog.dismiss();
                                    dialog = null;
                                    if(isGuestTimeUp()) {
                                        exitApp();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
        
    }

    /**
     * Guest path after declining the player list: starts the heartbeat, then either posts 90003 at
     * once when the trial hour is used up or opens the real-name form. Today's date is stored as
     * the last play date; currentUser must already be set.
     */
    private void startGuestSession() {   

        startAvoidDropTimer();
        if (isGuestTimeUp())
        {
            if (handler != null)
            {
                Message msg = handler.obtainMessage();
                msg.what = 90003;
                handler.sendMessage(msg);
            }
        } else
        {
            showRealNameDialog();
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
                RealNameUserManager.getTime()));
        // Dereferences currentUser, so this path is only reached from startSession after the
        // record was found.
        userStore.updatePlayDate(today, currentUser.getUuid());
    }

    /**
     * Each session start loads the current user from the local user store.<br/>
     * Depending on whether the user is verified and adult, a welcome banner, the player list
     * or the real name dialog is shown and the avoid-drop timer is started. <br/>
     */
    private void startSession()
    {
        // In debug test mode the limits are shrunk so they can be reached quickly: heartbeat 10 s,
        // hour 60 s, one and a half hours 90 s. The fields are static, so the change lasts for the
        // rest of the process.
        if(AppUtils.isDebug() && RealNameHelper.isTestMode())
        {
            HEART_BEAT_RATE = (long) 1000 * 10;
            LIMIT_ONE_HOUR = (long) 1000 * 60;
            LIMIT_ONE_HALF_HOUR = (long)(LIMIT_ONE_HOUR * 1.5);
        }
      
        // Handler and store are created only on the first session and reused by later ones.
        initHandler();
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (userStore == null)
        {
            userStore = new UserStore(context);
        }
        String currentUserUUID = InternalInterfaceManager
                .getLocalJsonConfig("CurrentRealNameUserUUID");
        // First launch, or after logout: a random UUID is saved as current. No record exists for
        // it yet, so the last branch below creates one.
        if (TextUtils.isEmpty(currentUserUUID))
        {
            currentUserUUID = UUID.randomUUID().toString();
            InternalInterfaceManager.updateLocalJsonConfig("CurrentRealNameUserUUID",
                    currentUserUUID);
        }
        // Four outcomes follow: verified adult, verified minor, guest with no named players, guest
        // with named players, plus a missing record.
        currentUser = userStore.findUserByUuid(currentUserUUID);
        if (currentUser != null)
        {
            if (currentUser.isVerified())
            {
                if (currentUser.isAdult()) {
                    // Adults play without limits, so any running heartbeat is stopped. The
                    // banner's switch button opens the player list with the new-player button; the
                    // thanks button and timeout do nothing.
                    stopAvoidDropTimer();
                    // The welcome text shows the first eight characters of the UUID; random UUID
                    // strings are 36 characters long, so the substring fits.
                    showMessageBanner(5000, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:" + currentUser.getUuid().substring(0, 8)), AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new Callback() {
                        @Override
                        public void onResult() {

                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(true,null);
                                }
                            });
                        }
                    }, AppUtils.getString(R.string.realname_dlg_thanks), null);
                } else
                {
                    // Verified minor: the heartbeat is not started here but by restartAvoidDrop
                    // when the banner times out, is declined, or the player list is closed. Until
                    // then no time is credited.
                    showMessageBanner(5000, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:" +currentUser.getUuid().substring(0, 8)), AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new Callback() {
                        @Override
                        public void onResult() {
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(true, new Callback() {
                                        @Override
                                        public void onResult() {
                                            // Closing the picker restarts the heartbeat and shows
                                            // the remaining-time warning.
                                            restartAvoidDrop();
                                        }
                                    });
                                }
                            });

                        }
                    }, AppUtils.getString(R.string.realname_dlg_thanks), new Callback() {
                        @Override
                        public void onResult() {
                            restartAvoidDrop();
                        }
                    });
                }
            } else
            {
                // Guest with no named players in the store: short welcome, heartbeat, then the
                // verify-or-quit dialog via 90003 if the trial hour is used up, otherwise the
                // real-name form.
                if (TextUtils.isEmpty(userStore.getPlayerNames())) {
                    showMessageBanner(2000, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)), null, null, null, null);
                    startAvoidDropTimer();
                    if (isGuestTimeUp()) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 90003;
                            handler.sendMessage(msg);
                        }
                    } else {
                        showRealNameDialog();
                    }

                    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
                            RealNameUserManager.getTime()));
                    // Records today as the last play date for the current guest record.
                    userStore.updatePlayDate(today, currentUser.getUuid());
                } else
                {

                    // Guest while named players exist: the banner offers the picker without the
                    // new-player button, and every way out of it leads to startGuestSession.
                    showMessageBanner(5000, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)), AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new Callback() {
                        @Override
                        public void onResult() {
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(false, new Callback() {
                                        @Override
                                        public void onResult() {
                                            startGuestSession();
                                        }
                                    });
                                }
                            });
                        }
                    }, AppUtils.getString(R.string.realname_dlg_thanks), new Callback() {
                        @Override
                        public void onResult() {
                            startGuestSession();
                        }
                    });


                }
                    
            }
           
        } else
        {
            // No record for the UUID: the heartbeat starts before the record exists, and ticks
            // that find no record return early, then the blank guest record is inserted and the
            // form is opened.
            startAvoidDropTimer();
            createUserRecord();
            showRealNameDialog();

        }
    }

    private void initHandler()
    {
        // Created once and bound to the main looper, so handleMessage always runs on the UI thread
        // regardless of which thread posted.
        if (this.handler == null)
        {
            this.handler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message message)
                {
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
                    String message1 ;
                    String btnLeaveText;
                    
                    switch (message.what) {
                        case 90001:
                            TLog.i(TAG, "实名成年,可以触发关闭防沉迷");
                            // Verified adult: the heartbeat stops and no further checks run this
                            // session.
                            stopAvoidDropTimer();
                            break;
                        case 90000:
                            //NOOP
                            break;
                        case 90002:
                            TLog.i(TAG, "触发防沉迷：夜间时间");
                            message1 = AppUtils.getString(R.string.avoid_drop_in_dlg_content_resttime);
                            btnLeaveText = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
                            // Night time: a dialog with only a quit button, which exits the app.
                            showAlertDialog(title, message1, btnLeaveText, new RealNameUserManager.Callback() {
                                @Override
                                public void onResult() {
                                    exitApp();
                                }
                            }, null, null);
                            break;

                        case 90003:
                            // The heartbeat keeps posting this code every period; showAlertDialog
                            // drops repeats while a dialog is pending or showing.
                            TLog.i(TAG, "触发防沉迷：游客模式已经超过一小时体验游戏时间");
                            title = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
                            message1 = AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest);
                            String btnVerify = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
                            btnLeaveText = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                            // The content string is formatted with 0 as its argument. The first
                            // button reopens the real-name form, the second exits.
                            showAlertDialog(title, String.format(message1, 0),
                                    btnVerify, new RealNameUserManager.Callback() {
                                        @Override
                                        public void onResult() {
                                            showRealNameDialog();
                                        }
                                    }, btnLeaveText, new RealNameUserManager.Callback() {
                                        @Override
                                        public void onResult() {
                                            exitApp();
                                        }
                                    });
                            break;

                        case 90004:
                            // No break: 90004 falls through into 90005, so both show the same
                            // quit-only dialog and the 90005 log line is also written for 90004.
                            TLog.i(TAG, "触发防沉迷：未成年节假日模式已经超过三小时游戏时间");
                        case 90005:
                            TLog.i(TAG, "触发防沉迷：未成年平常日模式已经超过一小时游戏时间");
                            message1 = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
                            btnLeaveText = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);

                            // Minor over the limit: the only button exits the app.
                            showAlertDialog(title, String.format(message1, 0), btnLeaveText, new RealNameUserManager.Callback() {
                                @Override
                                public void onResult()
                                {
                                    exitApp();
                                }
                            }, null, null);
                            break;
                    }
                }
            };
        }
    }


    /**
     * Reads the record's own guest time and compares it with LIMIT_ONE_HOUR. Verified players and
     * missing records are never out of time. Example: 3,660,000 ms played gives 3,600,000 −
     * 3,660,000 = −60,000, so true; 3,000,000 ms gives 600,000, so false.
     */
    private boolean isGuestTimeUp()
    {
        UserRecord record = userStore.findUserByUuid(InternalInterfaceManager
                .getLocalJsonConfig("CurrentRealNameUserUUID"));
        if (record != null && !record.isVerified())
        {
            Long remainingTime = LIMIT_ONE_HOUR - record.getGuestPlayTime();
            if (remainingTime <= 0)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isNightTime()
    {
        // 22:00 to 08:00 spans midnight, so isCurrentInTimeScope takes its wrap-around branch.
        return isCurrentInTimeScope(22, 0, 8, 0);
    }

    private boolean isHolidayToday()
    {
        // Matches today either against full yyyy-MM-dd entries, which apply to one year, or
        // against MM-dd entries, which apply every year.
        Long time = getTime();
        java.util.Date date = new java.util.Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat md = new SimpleDateFormat("MM-dd");
        String today = sdf.format(date);
        String todayDay = md.format(date);

        // 节假日列表：yyyy-MM-dd 为指定日期，MM-dd 为每年固定日期
        String holidayDays = new StringBuffer()
                .append("2018-04-05,2019-04-05,2020-04-04,2021-04-04,2022-04-05").append(",")
                .append("2019-02-04,2019-02-05,2019-02-06,2020-01-24,2020-01-25,2020-01-26,2021-02-11,2021-02-12,2021-02-13,2022-01-31,2022-02-01,2022-02-02,2023-01-21,2023-01-22,2023-01-23")
                .append(",").append("2018-06-18,2019-06-07,2020-06-25,2021-06-14,2022-06-03").append(",")
                .append("2018-09-24,2019-09-13,2020-10-01,2021-09-21,2022-09-10").append(",")
                .append("01-01,05-01,10-01,10-02,10-03").toString();
        
        // The check compares plain strings, so list entries must use the same zero-padded format
        // as the formatters above.
        java.util.List<String> days = java.util.Arrays.asList(holidayDays.split(","));
        if (days.contains(today) || days.contains(todayDay))
        {
            return true;
        }

        return false;
    }

    /**
     * On a pool thread, waits one second, releases the singleton's timers, handler and store, then
     * ends the process with status 1.
     */
    private void exitApp()
    {
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable()
        {
            
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                // Release runs before System.exit so the timers and store are shut down while the
                // process is still alive.
                destory();
                System.exit(1);        
            }
        });
        

    }
    
    /**
     * Used after a verified minor's banner or player list closes: resumes crediting play time and
     * tells the player how much is left.
     */
    private void restartAvoidDrop()
    {
        startAvoidDropTimer();
        showPlaytimeWarning();
    }

    private void release()
    {
        // Stops any banner or splash count-down so its onFinish callbacks cannot run after
        // release.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (handler != null) {
            // A null token removes every pending message and callback, so queued result codes
            // cannot open dialogs after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        stopAvoidDropTimer();
        userStore.close();

    }

    private void  showPlaytimeWarning()
    {
        // At night only the 90002 quit dialog is posted; no remaining-time message is shown.
        if (isNightTime())
        {
            if (handler != null)
            {
                Message msgNightTime = handler.obtainMessage();
                msgNightTime.what = 90002;
                handler.sendMessage(msgNightTime);
            }
            return;
        }
        
        //Time warning
        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);

        String message = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
        // Today's time is read from the store for the UUID in config, not from currentUser.
        Long playTime = userStore.getTodayPlayTime(InternalInterfaceManager
                .getLocalJsonConfig("CurrentRealNameUserUUID"));
        
        long criteria = LIMIT_ONE_HALF_HOUR;
        // Holidays double the 5,400,000 ms limit to 10,800,000 ms, the same three hours
        // checkToggleAvoidDropInGame uses.
        if (isHolidayToday())
        {
            criteria = criteria * 2;
        }
        // Remaining minutes via integer division, which truncates. Example: weekday with 3,000,000
        // ms played gives (5,400,000 − 3,000,000) / 1000 / 60 = 40; 119,999 ms left shows 1.
        long remainTime = (criteria - playTime) / 1000 / 60;

        // Time past the limit is shown as 0 rather than a negative count.
        if (remainTime < 0)
        {
            remainTime = 0;
        }
        message = String.format(message, remainTime);
        String btnOKText;
        // With no minutes left, the only button becomes quit and its callback exits; otherwise it
        // just closes the dialog.
        if (remainTime == 0)
        {
            btnOKText = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
        } else
        {
            btnOKText = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
        }
        final long minutesLeft = remainTime;
        showAlertDialog(title, message, btnOKText, new Callback() {
            @Override
            public void onResult() {
                if (minutesLeft == 0) {
                    exitApp();
                }
            }
        }, null, null);
    }
    
    /**
     * Builds the custom avoid-drop dialog one second later on the UI thread. Requests are dropped,
     * not queued, while another build is pending or a dialog is showing. Empty title hides the
     * title and centers the text; empty button text hides that button.
     */
    private synchronized void showAlertDialog(final String title,final String message,final String okBtnText, final Callback onOKCallback,final String cancelBtnText,final Callback onCancelCallback) {
        if(dialogPending) return;
        dialogPending = true;
        if (dialog != null && dialog.isShowing()) {
            dialogPending = false;
            return;
        }
        // The activity is captured now and used a second later when the dialog is built.
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();

        if (activity == null) {
            dialogPending = false;
            return;
        }


        // The delay runs on the pool thread so the caller, often the UI thread, is not blocked.
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BaseApplication.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Cleared on the UI thread as the build starts; from here on the dialog
                        // field's isShowing check blocks further requests.
                        dialogPending = false;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        View body = inflater.inflate(R.layout.dlg_layout_avoid_drop_in, null, false);
                        TextView titleView = body.findViewById(R.id.dialog_title);
                        TextView contentView = body.findViewById(R.id.dialog_content);
                        TextView btnOK = body.findViewById(R.id.btnOK);
                        TextView btnCancel = body.findViewById(R.id.btnCancel);
                        titleView.setText(title);
                        contentView.setText(message);
                        if(TextUtils.isEmpty(title)) {
                            contentView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            titleView.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(cancelBtnText)) {
                            btnCancel.setText(cancelBtnText);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismiss and clear the field before the callback, because
                                    // callbacks such as showRealNameDialog refuse to open while a
                                    // dialog is still showing.
                                    dialog.dismiss();
                                    dialog = null;
                                    if (onCancelCallback != null) {
                                        onCancelCallback.onResult();
                                    }
                                }
                            });
                        } else {
                            btnCancel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(okBtnText)) {
                            btnOK.setText(okBtnText);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    dialog = null;
                                    if (onOKCallback != null) {
                                        onOKCallback.onResult();
                                    }
                                }
                            });
                        } else {
                            btnOK.setVisibility(View.GONE);
                        }


                        builder.setView(body);
                        // Not cancelable, so only the buttons close it; a dialog with both button
                        // texts empty has no way to close.
                        builder.setCancelable(false);
                        dialog = builder.create();
                        if (dialog.isShowing()) {
                            return;
                        }
                        dialog.show();
                    }
                });
            }
        });

    }

    /**
     * IdValidator.isValid decides first. On failure, the first reason found wins: empty name,
     * empty ID, then an ID that fails isValidPersonId or throws ParseException, and the reason is
     * shown as a toast. If none of these finds a reason, message stays empty and true is returned,
     * leaving the decision to the verifier.
     */
    private boolean validateRealName(String realName, String personId)
    {
        if (IdValidator.isValid(realName, personId))
        {//正确的身份证号码
            return true;
        }
        //错误的身份证号码,提示错误
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();

        // With no top activity, invalid input returns false without a toast.
        if (activity == null) {
            return false;
        }
        String message = "";
        if (TextUtils.isEmpty(realName))
        {
            message = AppUtils.getString(R.string.realname_dlg_empty_name);

        }
        else if (TextUtils.isEmpty(personId))
            {
                message = AppUtils.getString(R.string.realname_dlg_empty_person_id);

            }
            else
                {
                    try
                    {
                        if (!IdValidator.isValidPersonId(personId)) {
                            message = AppUtils.getString(R.string.realname_dlg_error_person_id);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                        message = AppUtils.getString(R.string.realname_dlg_error_person_id);
                    }
                }
        if(!TextUtils.isEmpty(message)) {
            final String toastText = message;

            // Toast posted to the UI thread; ToastCompat is used instead of Toast directly.
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } else {
            return true;
        }
                    
    }

    /**
     * The caller picks T as RuntimeException, so the compiler requires no throws clause, while the
     * cast is erased at run time and the original exception object is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(e); the method never actually
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * No-argument action run after a button tap, a banner timeout or a picker closing; null is
     * accepted where no action is needed.
     */
    private interface Callback {
        void onResult();
    }
    
}
