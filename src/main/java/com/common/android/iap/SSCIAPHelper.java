/*
 * Routes in-app billing requests from a cocos2d-x, Unity or plain Android host to a Play Billing
 * Library wrapper, and routes the results back to whichever host AppPlateform reports. Billing
 * work is done only when platformCode is 32: purchases and queries go to mGpBillingHelper, and
 * results return either through LiveData observers bound to the main activity or through a
 * callback. Those results pass through the private nativeXxx and notifyXxx helpers, which call JNI
 * methods for cocos2d-x, the UnityIAPListener (this object by default) for Unity, or an
 * AndroidIAPListener. Calls must come in order: construct, initIAP, then setup success
 * (setupPrepared) and configSkus (bBillingAvailable) must both have happened before any request
 * proceeds. Until then requests report failure code 11.
 */
package com.common.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.iap_gp_v5.IabHelper;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 为了统一cocos2d-x/unity3d/android native接口,增加了这个桥接类
 */
public class SSCIAPHelper implements UnityIAPListener {

    /**
     * Static selector set outside this class. Every billing branch here runs only when it equals
     * 32; with any other value those branches do nothing.
     */
    public static int platformCode;

    public static final String SKU_TYPE_MANAGE = "Managed";
    public static final String SKU_TYPE_UNMANAGE = "Unmanaged";
    /**
     * The product type strings of the Play Billing Library. They are passed to queryFromServer and
     * compared with SkuDetails.getType() to tell subscriptions from in-app items.
     */
    public static final String FLOW_TYPE_INAPP = "inapp";
    public static final String FLOW_TYPE_SUBS = "subs";
    // Debug tag, for logging
    private static final String TAG = "SSCIAPHelper";

    // The helper object
    public IabHelper mHelper;
    /**
     * Created only in initIAP when platformCode is 32. Most uses dereference it without a null
     * check, so initIAP must run before any query or purchase.
     */
    public BillingClientLifecycle mGpBillingHelper;

    private QueryInventoryFinishedListener queryListener;
    private OnConsumeFinishedListener consumeListener;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Set true only by onQuery_Native. nativeQuerySuccess and nativeQueryFailed notify a host only
     * while it is true, then reset it, so each native query yields at most one host notification.
     * A query started through onQuery directly reaches no host.
     */
    private boolean queryNative;
    private boolean consumeNative;
    private boolean purchaseNative;
    /**
     * Set by the constructor, which replaces any earlier instance, and cleared by destory.
     * getInstance returns null before construction and after destory.
     */
    private static SSCIAPHelper instance = null;

    private boolean bAlphaTesting = false;
    private boolean bRestoreOrQuerry = true;
    /**
     * Set by initNativeEnv and read before the JNI calls NativeSetupFinished and nativeFinalize.
     * initIAP resets it to false, so initNativeEnv has to be called after initIAP for the native
     * side to hear setup results.
     */
    private boolean mBNativeInited;
    /**
     * Target object name for every Unity sendMessage. It is null until setGameObjName is called.
     */
    private String gameObjName;
    private UnityMessageListener unityMessageListener;
    private UnityIAPListener unityIAPListener;
    private AndroidIAPListener androidIapListener;

    /**
     * Set true only by configSkus, when platformCode is 32 and the json differs from the stored
     * one. Nothing in this class sets it back to false.
     */
    private boolean bBillingAvailable = false;

    /**
     * Holds the sku of the latest subscribe or purchaseOrSubscription call. Failure reports use it
     * as the product id, so a failure always names the most recent requested sku.
     */
    private String lastPurchaseKey;
    private OnCustomIabSetupFinishedListener customSetupListener;

    /**
     * Only stored and read back through getDebugMode/setDebugMode.
     */
    private boolean mIsDebugMode;
    /**
     * the input json for {@code configSkus(String skusJson)} last time !
     * used to check if the param is NULL or SAME with the last value !
     */
    private String lastIapJsonForInit = null;

    /**
     * the internal billing listener implementation !
     */
    private OnCustomIabSetupFinishedListener internalSetupListener = new OnCustomIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            // remember the setup state, then forward the result to the custom listener and the native side
            setupPrepared = result.isSuccess();

            if (customSetupListener != null) {
                customSetupListener.onIabSetupFinished(result);
            }

            // NativeSetupFinished is a JNI method, so it is called only once initNativeEnv has set
            // up the native side.
            if (mBNativeInited) {
                NativeSetupFinished(result.isSuccess());
            }
        }
    };

    /**
     * Last flow type passed for each sku in purchaseOrSubscription. A repeated sku overwrites its
     * entry.
     */
    private Map<String, String> cacheSkus = new HashMap();

    /**
     * Result of the latest setup callback. Together with bBillingAvailable it decides
     * isBillingAvailable.
     */
    private boolean setupPrepared = false;

    /**
     * Registers this object as the UnityIAPListener. Under Unity, nativePurchase* and nativeQuery*
     * therefore end up in this class's On* methods, which serialize the result to JSON for
     * sendMessage.
     */
    public SSCIAPHelper(Context applicationContext) {
        instance = this;

        // create and hold listener for native callbacks && notify unity3d
        setUnityIAPListener(instance);
    }

    /**
     * Binds an observer for restore results to the main activity on the UI thread. A non-empty
     * list goes to nativeQuerySuccess. An empty list, an unsuccessful result or null data goes to
     * nativeQueryFailed. The main activity must implement LifecycleOwner, or the casts throw
     * ClassCastException. With no main activity no observer is attached, so the following
     * queryFromServer result reaches nobody.
     */
    private void addObserverForQueriedPurchases() {
        if (platformCode == 32) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getMainActivity();
                    if (activity != null) {
                        //防止addObserver多次
                        if (mGpBillingHelper.queriedPurchases.hasObservers()) {
                            mGpBillingHelper.queriedPurchases.removeObservers((LifecycleOwner) activity);
                        }
                        // Observing LiveData replays its latest value once the activity is
                        // started, so a result stored by an earlier query can arrive before the
                        // new query completes.
                        mGpBillingHelper.queriedPurchases.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                            @Override
                            public void onChanged(ObserveData data) {
                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");
                                if (data != null) {
                                    if (data.isSuccess()) {
                                        List<Purchase> purchases = data.getPurchaseList();
                                        if (purchases != null && !purchases.isEmpty()) {
                                            TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->purchases != null");
                                            String[] arr = new String[purchases.size()];
                                            for (int i = 0; i < purchases.size(); i++) {
                                                Purchase purchase = purchases.get(i);
                                                // Only the first sku of each purchase is reported. A
                                                // purchase holding several skus contributes one
                                                // entry.
                                                arr[i] = (String) purchase.getSkus().get(0);
                                            }
                                            nativeQuerySuccess(arr);
                                        }else {
                                            TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed1");
                                            nativeQueryFailed(data.getResponseCode());
                                        }
                                    }else {
                                        TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed2");
                                        nativeQueryFailed(data.getResponseCode());
                                    }
                                }else {
                                    TLog.e(TAG, "mGpBillingHelper.queriedPurchases:onChanged-->nativePurchaseFailed3");
                                    // 11 is the code used throughout this class when no billing
                                    // response exists: null data, no network, billing unavailable
                                    // or missing SkuDetails.
                                    nativeQueryFailed(11);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Follows the same observer pattern as addObserverForQueriedPurchases, but on
     * queriedSubscriptions. Success passes the list, listener, notify flag and prefixes to
     * dealWithQueriedSubscriptionData. Failure calls notifySubscriptionQueryFailed, which reports
     * every prefix as invalid to the engine regardless of bNotifyEngine and never calls
     * subsQueryListener.
     */
    private void addObserverForQueriedSubscriptions(SubsQueryListener subsQueryListener, boolean bNotifyEngine, String... skusPreFix) {
        if (platformCode == 32) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getMainActivity();
                    if (activity != null) {
                        //防止addObserver多次
                        if (mGpBillingHelper.queriedSubscriptions.hasObservers()) {
                            mGpBillingHelper.queriedSubscriptions.removeObservers((LifecycleOwner) activity);
                        }
                        mGpBillingHelper.queriedSubscriptions.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                            @Override
                            public void onChanged(ObserveData data) {
                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");
                                if (data != null) {
                                    if (data.isSuccess()) {
                                        List<Purchase> purchases = data.getPurchaseList();
                                        dealWithQueriedSubscriptionData(purchases, subsQueryListener, bNotifyEngine, skusPreFix);
                                    }else {
                                        TLog.e(TAG, "mGpBillingHelper.queriedSubscriptions:onChanged-->nativePurchaseFailed2");
                                        notifySubscriptionQueryFailed(skusPreFix);
                                    }
                                }else {
                                    TLog.e(TAG, "mGpBillingHelper.queriedSubscriptions:onChanged-->nativePurchaseFailed3");
                                    notifySubscriptionQueryFailed(skusPreFix);
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Maps each purchase to its first sku. For example, purchases with skus [a.b.x] and [c.y, c.z]
     * give ["a.b.x", "c.y"]. A null list returns null, which nativeQuerySuccess treats as nothing
     * to restore. An empty list returns an empty array.
     */
    private String[] convertInventory(List<Purchase> purchases) {
        String[] arr = null;
        if (purchases != null) {
            arr = new String[purchases.size()];
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                arr[i] = (String) purchase.getSkus().get(0);
            }
        }
        return arr;
    }

    // builds the subscription status for the given prefix and notifies the listener and, if requested, the engine
    private void dealWithQueriedSubscriptionData(List<Purchase> purchases, SubsQueryListener subsQueryListener, boolean bNotifyEngine, String... skusPreFix) {
        Log.d(TAG, "Query inventory was successful.");

        Map<String, SubscriptionItem> skuSubs = new HashMap<>();
        List<String> rawSubs = Arrays.asList(skusPreFix);

        // With more than one prefix the method returns here, so neither the listener nor the
        // engine receives any result.
        if (rawSubs.size() > 1) {
            Log.e(TAG, "暂不支持多个不同sku前缀的支持");
            return;
        }

        //去除INAPP的购买项
        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                SkuDetails skuDetails = mGpBillingHelper.getSkuDetails((String) purchase.getSkus().get(0));
                // Keeps a purchase when its cached SkuDetails is missing or typed subs, which
                // drops in-app items. The map is keyed by prefix, so when several purchases match
                // one prefix the last one in the list wins.
                if (skuDetails == null || skuDetails.getType().equals(FLOW_TYPE_SUBS)) {
                    for (String pre : rawSubs) {
                        if (((String) purchase.getSkus().get(0)).startsWith(pre)) {
                            SubscriptionItem si = new SubscriptionItem();
                            si.setId((String) purchase.getSkus().get(0));
                            si.setIsValid("1");
                            si.setPreFix(pre);
                            skuSubs.put(pre, si);
                        }
                    }
                }
            }
        }

        // When no subscription matched, each prefix gets an invalid entry with an empty id. Since
        // at most one prefix gets this far, the map then holds exactly one entry whenever a prefix
        // was given.
        if (skuSubs.isEmpty()) {
            for (String pre : rawSubs) {
                if (!skuSubs.containsKey(pre)) {
                    SubscriptionItem si = new SubscriptionItem();
                    si.setId("");
                    si.setIsValid("0");
                    si.setPreFix(pre);
                    skuSubs.put(pre, si);
                }
            }
        }

        Set<String> ids = skuSubs.keySet();
        JSONObject json = new JSONObject();

        // With one prefix the map always has one entry, so this branch builds the flat form. For
        // prefix com.game.vip and an active purchase com.game.vip.monthly it gives
        // {"is_valid":"1","id":"com.game.vip.monthly","id_prefix":"com.game.vip"}. An empty prefix
        // list leaves the map empty and falls to the array form with an empty subs array.
        if (skuSubs.size() == 1) {
            if (ids != null) {
                SubscriptionItem item = skuSubs.get(ids.iterator().next());
                if (item != null) {
                    try {
                        json.put("is_valid", item.getIsValid());
                        json.put("id", item.getId());
                        json.put("id_prefix", item.getPreFix());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (subsQueryListener != null) {
                        subsQueryListener.onQuerySuccess(item.getPreFix(), item.getId(), "1".equals(item.getIsValid()));
                    }
                }
            }
        } else {
            try {
                JSONArray array = new JSONArray();//[{},{},{}];
                for (String id : ids) {
                    SubscriptionItem item = skuSubs.get(id);
                    if (item != null) {
                        JSONObject subJs = new JSONObject();
                        subJs.put("is_valid", item.getIsValid());
                        subJs.put("id_prefix", item.getPreFix());
                        json.put("id", item.getId());
                        array.put(subJs);
                        if (subsQueryListener != null) {
                            subsQueryListener.onQuerySuccess(item.getPreFix(), item.getId(), "1".equals(item.getIsValid()));
                        }
                    }
                }
                json.putOpt("subs", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "json = " + json.toString());
        // subscribe passes false, so only its listener sees the status. querySubscriptionInfo
        // passes true. Unity receives the JSON as OnSubscriptionStatus, Android receives one valid
        // or invalid callback per prefix, and cocos2d-x receives nothing here.
        if (bNotifyEngine) {
            TLog.d(TAG, "querySubcriptionInfo success, notify engine with valid subscription status");
            if (AppPlateform.isUnity3D()) {
                if (getUnityMessageListener() != null) {
                    getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", json.toString());
                }
            } else if (AppPlateform.isAndroid()) {
                if (getAndroidIapListener() != null) {
                    for (String prefix : rawSubs) {
                        if (skuSubs.containsKey(prefix) && "1".equals(skuSubs.get(prefix).getIsValid())) {
                            getAndroidIapListener().onSubscriptionValid(prefix);
                        } else {
                            getAndroidIapListener().onSubscriptionInvalid(prefix);
                        }
                    }
                }

            }
        }
    }

    public static SSCIAPHelper getInstance() {
        return instance;
    }

    /**
     * Finds the first period word, in list order, contained in the lowercased sku. It then
     * collects the dot-separated segments until a segment equals that word exactly, and returns
     * them without the trailing dot. For com.game.vip.monthly: weekly is absent, monthly is
     * present, and com, game and vip collect into com.game.vip. Because half-yearly is tested
     * before yearly, a half-yearly sku matches its own word. A sku without any period word, or an
     * empty sku, gives "".
     */
    private String getSubscribeSkuPrefix(String sku) {
        String supportTypes[] = new String[]{"weekly", "monthly", "half-yearly", "yearly"};

        String prefix = "";
        if (!TextUtils.isEmpty(sku)) {

            Iterator<String> types = Arrays.asList(supportTypes).iterator();
            while (types.hasNext()) {
                String type = types.next();
                if (sku.toLowerCase().contains(type)) {
                    for (String p : sku.split("\\.")) {
                        if (p.equals(type)) {
                            return prefix.substring(0, prefix.lastIndexOf("."));
                        }
                        prefix = prefix + p + ".";
                    }
                    break;
                }
            }
        }
        return prefix;
    }

    /**
     * Both setup success and configSkus are required. Every public request checks this first.
     */
    private boolean isBillingAvailable() {
        return setupPrepared && bBillingAvailable;
    }

    /**
     * Compares parsed Gson trees, so formatting differences do not matter. Both strings must be
     * JSON objects, or the cast throws ClassCastException.
     */
    private boolean isJsonEqual(String json1, String json2) {
        JsonObject jsonObject1 = (JsonObject) new JsonParser().parse(json1);
        JsonObject jsonObject2 = (JsonObject) new JsonParser().parse(json2);

        return jsonObject1.equals(jsonObject2);
    }

    /**
     * Only Unity is told, and only when a Unity message listener is set. Through this object that
     * becomes the OnProductRequestBegin message. Cocos2d-x and Android get nothing.
     */
    private void nativePurchaseBegin() {
        TLog.d(TAG, "nativePurchaseBegin called");
        if (AppPlateform.isCocos2dx()) {
            /*no callbacks*/
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if (unityIAPListener != null) {
                unityIAPListener.OnPurchaseBegin();
            }
        } else if (AppPlateform.isAndroid()) {
            if (getAndroidIapListener() != null) {
                /*no callbacks*/
            }
        }
    }

    /**
     * Called at the end of nativePurchaseFailed and nativePurchaseSuccess, so under Unity every
     * reported purchase outcome is followed by OnProductRequestEnd.
     */
    private void nativePurchaseEnd() {
        TLog.d(TAG, "nativePurchaseEnd called");
        if (AppPlateform.isCocos2dx()) {
            /*no callbacks*/
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if (unityIAPListener != null) {
                unityIAPListener.OnPurchaseEnd();
            }
        } else if (AppPlateform.isAndroid()) {
            if (getAndroidIapListener() != null) {
                /*no callbacks*/
            }
        }
    }

    /**
     * Reports lastPurchaseKey rather than a passed sku, so the failure always names the latest
     * requested item. Cocos2d-x receives the raw code through JNI. Unity and Android receive it
     * through their listeners.
     */
    private void nativePurchaseFailed(int response_index) {
        TLog.d(TAG, "nativePurchaseFailed called");
        if (AppPlateform.isCocos2dx()) {
            Log.d(TAG, "purchase failed,product_id = " + lastPurchaseKey + ",response_index = " + response_index);
            purchaseFailed(lastPurchaseKey, response_index);
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if (unityIAPListener != null) {
                unityIAPListener.OnPurchaseFailed(lastPurchaseKey, response_index);
            }
        } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
            getAndroidIapListener().OnPurchaseFailed(lastPurchaseKey, response_index);
        }
        nativePurchaseEnd();
    }

    private void nativePurchaseSuccess(String skuKey) {
        TLog.d(TAG, "nativePurchaseSuccess called, sku = " + skuKey);
        if (AppPlateform.isCocos2dx()) {
            purchaseSuccess(skuKey);
        } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            if (unityIAPListener != null) {
                unityIAPListener.OnPurchaseSuccess(skuKey);
            }
        } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
            getAndroidIapListener().OnPurchaseSuccess(skuKey);
        }
        nativePurchaseEnd();
    }

    /**
     * Does nothing unless queryNative is set. Cocos2d-x receives the raw code. Unity and Android
     * receive the text from ResponseCode.getMessage.
     */
    private void nativeQueryFailed(int response_index) {
        TLog.d(TAG, "nativeQueryFailed called");
        if (queryNative) {
            if (AppPlateform.isCocos2dx()) {
                queryFailed(response_index);
            } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                if (unityIAPListener != null) {
                    unityIAPListener.OnRestoreFailed(ResponseCode.getMessage(response_index));
                }
            } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
                getAndroidIapListener().OnRestoreFailed(ResponseCode.getMessage(response_index));
            }
            queryNative = false;
        }
    }

    /**
     * A null array becomes OnNoRestore for Unity and Android. An empty array notifies them of
     * nothing, yet still clears queryNative. Cocos2d-x receives the array unchanged, including
     * null.
     */
    private void nativeQuerySuccess(String[] arr) {
        TLog.d(TAG, "nativeQuerySuccess called");
        if (queryNative) {
            if (AppPlateform.isCocos2dx()) {
                querySuccess(arr);
            } else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                if (arr != null) {
                    List<String> skuStrings = Arrays.asList(arr);
                    if (skuStrings != null && !skuStrings.isEmpty()) {
                        if (unityIAPListener != null) {
                            unityIAPListener.OnRestoreQuerrySuccess(skuStrings);
                        }
                    }
                } else {
                    if (unityIAPListener != null) {
                        unityIAPListener.OnNoRestore(null);
                    }
                }
            } else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
                if (arr != null) {
                    List<String> skuStrings = Arrays.asList(arr);
                    if (skuStrings != null && !skuStrings.isEmpty()) {
                        getAndroidIapListener().OnRestoreQuerrySuccess(skuStrings);
                    }
                } else {
                    getAndroidIapListener().OnNoRestore(null);
                }
            }
            queryNative = false;
        }
    }

    /**
     * Only Unity is notified, with an empty OnProductsInfos payload. The other hosts get only a
     * log line.
     */
    private void notifyProductInfosQueryFailed() {
        if (AppPlateform.isCocos2dx()) {
            Log.d(TAG, "query products info failed, cocos2dx does not implement!");
        } else if (AppPlateform.isUnity3D()) {
            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnProductsInfos", "");
            }
        } else if (AppPlateform.isAndroid()) {
            Log.d(TAG, "query products info failed, android native does not implement!");
        }
    }

    /**
     * Mirrors the success JSON with is_valid "0" and an empty id for each prefix. Android receives
     * onSubscriptionInvalid for every prefix, and cocos2d-x is not notified.
     */
    private void notifySubscriptionQueryFailed(String... skusPreFix) {
        List<String> prefix = Arrays.asList(skusPreFix);
        if (AppPlateform.isUnity3D()) {
            JSONObject json = new JSONObject();
            if (prefix.size() == 1) {
                try {
                    json.put("is_valid", "0");
                    json.put("id_prefix", prefix.get(0));
                    json.put("id", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONArray array = new JSONArray();//[{},{},{}];
                    for (String p : prefix) {
                        JSONObject subJs = new JSONObject();
                        subJs.put("is_valid", "0");
                        subJs.put("id_prefix", p);
                        json.put("id", "");
                        array.put(subJs);
                    }
                    json.putOpt("subs", array);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (getUnityMessageListener() != null) {
                getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", json.toString());
            }
        } else if (AppPlateform.isAndroid()) {
            if (getAndroidIapListener() != null) {
                for (String p : prefix) {
                    getAndroidIapListener().onSubscriptionInvalid(p);
                }
            }
        }
    }

    /**
     * The result is not returned here. It arrives through the LiveData observer attached
     * beforehand. A null context returns without any callback. No network reports code 11 through
     * nativeQueryFailed, which only acts for native queries and never reaches the subscription
     * observer.
     */
    private void queryFromServer(String skuType/*"inapp" or "subs"*/) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        if (!Utils.checkNetwork(context)) {
            nativeQueryFailed(11);
            TLog.e(TAG, "没有网络，return！！");
            return;
        }
        mGpBillingHelper.queryPurchasesAsync(skuType);
    }

    /**
     * Checks run in this order: unavailable billing goes to the listener's onUnkownException, or,
     * with no listener, to an invalid status for the engine. A null prefix array returns silently.
     * Otherwise the observer is attached before the fetch so that it can receive the result.
     */
    private void querySubcriptionInfoWithCallback(SubsQueryListener subsQueryListener, boolean bNotifyEngine, String... skusPreFix) {
        if (!isBillingAvailable()) {
            if (subsQueryListener != null) {
                subsQueryListener.onUnkownException();
            } else {
                TLog.d(TAG, "querySubcriptionInfo failed, notify engine with invalid subscription status");
                notifySubscriptionQueryFailed(skusPreFix);
            }
            return;
        }
        if (skusPreFix == null) {
            return;
        }
        if (platformCode == 32) {
            addObserverForQueriedSubscriptions(subsQueryListener,bNotifyEngine,skusPreFix);
            queryFromServer(FLOW_TYPE_SUBS);
        }
    }

    /**
     * bRestore true reads the local purchase database and, if it holds any purchases, reports them
     * without a network call. Otherwise it attaches the observer and queries in-app purchases from
     * the server. bRestore false asks the helper directly and reports through the callback below.
     * The listener is stored but receives results only on the unavailable path.
     */
    public void onQuery(boolean bRestore, QueryInventoryFinishedListener queryFinishedListener) {
        queryListener = queryFinishedListener;
        if (!isBillingAvailable()) {
            if (queryFinishedListener != null) {
                // The listener receives code 11 and a null list. nativeQueryFailed additionally
                // notifies the host when this is a native query.
                queryFinishedListener.onQueryInventoryFinished(11, null);
            }
            nativeQueryFailed(11);
            return;
        }

        if (bRestore) {
            if (platformCode == 32) {
                //return PurchasedItems from local DB !!!
                Context context = CustomActivityManager.getInstance().getApplicationContext();
                if (context == null) {
                    // Returns without notifying the listener or any host.
                    return;
                }
                PurchaseDatabase db = new PurchaseDatabase(context);
                Cursor cursor = db.queryAllPurchasedItems();

                Inventory inventory = new Inventory();
                Gson gson = new Gson();
                // A row may hold a purchase json, a sku details json or both. Empty columns are
                // skipped, and only the purchases decide which path follows.
                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String details = cursor.getString(cursor.getColumnIndex("details"));

                    if (!TextUtils.isEmpty(json)) {
                        Purchase purchase = gson.fromJson(json, Purchase.class);
                        if (purchase != null) {
                            inventory.addPurchase(purchase);
                        }
                    }

                    if (!TextUtils.isEmpty(details)) {
                        SkuDetails skuDetails = gson.fromJson(details, SkuDetails.class);
                        if (skuDetails != null) {
                            inventory.addSkuDetails(skuDetails);
                        }
                    }
                }
                cursor.close();
                db.close();
                if (!inventory.getAllPurchases().isEmpty()) {
                    nativeQuerySuccess(convertInventory(inventory.getAllPurchases()));
                } else {
                    addObserverForQueriedPurchases();
                    queryFromServer(FLOW_TYPE_INAPP);
                }

            }
        }else {

            mGpBillingHelper.queryPurchasesAsyncForRestore(new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(int responseCode, final List<Purchase> purchases) {
                    if (purchases != null && !purchases.isEmpty()) {
                        TLog.e(TAG, "mGpBillingHelper.restore:>onQueryInventoryFinished != null");
                        String[] arr = new String[purchases.size()];
                        for (int i = 0; i < purchases.size(); i++) {
                            Purchase purchase = purchases.get(i);
                            arr[i] = (String) purchase.getSkus().get(0);
                        }
                        nativeQuerySuccess(arr);
                    }else {
                        TLog.e(TAG, "mGpBillingHelper.restore:>onQueryInventoryFinished-->nativePurchaseFailed1");
                        nativeQueryFailed(responseCode);
                    }
                }
            });
        }
    }

    /**
     * Starts a normal purchase with no subscription to replace. The listener argument is not
     * forwarded, so results reach callers only through the host routes in purchaseOrSubscription.
     */
    public void onPurchase(String sku, String flowType/*inapp or subs*/, OnIabPurchaseFinishedListener purchaseFinishedListener) {
        purchaseOrSubscription(sku, flowType, null);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    /**
     * Logs when setup has not finished but continues anyway. Empty input is ignored. The first
     * non-empty json is stored, and a later call whose json parses equal to the stored one is
     * skipped.
     */
    public void configSkus(final String skusJson) {
        if (!setupPrepared) {
            TLog.e(TAG, "SSCIAPHelper:IAP SDK is NOT prepared!");
        }

        if (TextUtils.isEmpty(skusJson)) {
            return;
        }

        if (TextUtils.isEmpty(lastIapJsonForInit)) {
            lastIapJsonForInit = skusJson;
        } else if (isJsonEqual(lastIapJsonForInit, skusJson)) {
            TLog.w(TAG, "SSCIAPHelper:skusJson与上次的值相同，不需要再配置了");
            return;
        }

        if (platformCode == 32) {
            mGpBillingHelper.configSkus(skusJson);
            // Availability turns on here whether or not setup has succeeded. isBillingAvailable
            // still needs setupPrepared as well.
            bBillingAvailable = true;
        }
    }

    public void onStartSetupBilling() {
    }

    public boolean getDebugMode() {
        return this.mIsDebugMode;
    }

    public void setDebugMode(boolean debug) {
        this.mIsDebugMode = debug;
    }

    /**
     * Finalizes the native side only if initNativeEnv ran, then clears the static instance so that
     * getInstance returns null.
     */
    public void destory() {
        if (mBNativeInited) {
            nativeFinalize();
        }

        instance = null;
    }

    /**
     * JNI entry points into the cocos2d-x side. nativePurchase* and nativeQuery* call the purchase
     * and query methods only when AppPlateform reports cocos2d-x.
     */
    public native void consumeFailed(int response, String skuKey);

    public native void consumeSuccess(String productId);

    public native void purchaseFailed(String productId, int response);

    public native void purchaseSuccess(String productId);

    public native void queryFailed(int response);

    public native void querySuccess(String[] arr);

    public native void NativeSetupFinished(final boolean success);

    /**
     * Initialize the native market class
     */
    private native void nativeInit();

    /**
     * Finalize the native market class
     */
    private native void nativeFinalize();

    @Deprecated
    public void setAlphaTesting(boolean bTesting) {
        bAlphaTesting = bTesting;
    }

    public boolean isAlphaTesting() {
        return bAlphaTesting;
    }

    /**
     * Loads the native market state and enables the JNI setup and finalize callbacks. initIAP
     * clears the flag again, so this must come after initIAP.
     */
    public void initNativeEnv() {
        nativeInit();
        mBNativeInited = true;
    }

    /**
     * Setting queryNative first makes nativeQuerySuccess and nativeQueryFailed deliver this
     * query's result to the host.
     */
    public void onQuery_Native(boolean bRestore) {
        queryNative = true;
        onQuery(bRestore, null);
    }

    public void onPurchase_Native(String sku, String flowType) {
        onPurchase(sku, flowType, null);
    }

    /**
     * Subscribes the given item; an active subscription with the same prefix is upgraded or downgraded.
     *
     * @param sku
     * @param flowType
     * @see #querySubscriptionInfo(String...)
     */
    public void onSbuscription_Native(final String sku, final String flowType) {
        subscribe(sku, flowType);
    }

    /**
     * Subscribe one subscription item on Google Play. If an active subscription with the same
     * prefix exists, it is upgraded or downgraded instead of subscribing directly.
     *
     * @param skuKey
     * @param flowType
     * @see #upgradeOrDowngradeSubscription(String, String)
     */
    private void subscribe(final String skuKey, final String flowType) {

        // The prefix comes from the period word. For com.game.vip.yearly it is com.game.vip. A sku
        // without a period word gives "", which every subscription sku starts with.
        String prefix = getSubscribeSkuPrefix(skuKey);
        lastPurchaseKey = skuKey;

        querySubcriptionInfoWithCallback(new SubsQueryListener() {
            @Override
            public void onQuerySuccess(String id_prefix, String id, boolean isActive) {
                // For example, with com.game.vip.monthly active and com.game.vip.yearly requested,
                // the active id becomes oldSku for a replacement. If the active id equals skuKey,
                // purchaseOrSubscription sees the same sku and starts a plain purchase flow.
                if (isActive && skuKey.contains(id_prefix)) {//for upgrade or downgrade subscription
                    TLog.d(TAG, "Subscription upgrade or downgrade ");
                    upgradeOrDowngradeSubscription(id, skuKey);
                } else {  //for directly subscribe without upgrade or downgrade subscription

                    TLog.d(TAG, "Subscription directly ");
                    purchaseOrSubscription(skuKey, flowType, null);
                }
            }

            @Override
            public void onUnkownException() {
                TLog.d(TAG, "Query Subcription Info with unknown issue: may be no gp account login! ");
                // Passing false for bNotifyEngine keeps the status query silent to the engine on
                // success. If the query itself fails, the observer reports invalid status to the
                // engine and this listener is never called, so no purchase follows.
                nativePurchaseFailed(11);

            }
        }, false, prefix);
    }


    /**
     * for upgrade or downgrade subscription
     *
     * @param oldSku
     * @param newSku
     */
    public void upgradeOrDowngradeSubscription(String oldSku, String newSku) {
        // Both prefixes are the text before the last dot. com.game.vip.monthly and
        // com.game.vip.yearly both give com.game.vip and proceed. This differs from the
        // period-word prefix used by subscribe whenever segments follow the period word.
        if (TextUtils.isEmpty(oldSku) || TextUtils.isEmpty(newSku)) return;

        String oldPre = oldSku.substring(0, oldSku.lastIndexOf("."));
        String newPre = newSku.substring(0, newSku.lastIndexOf("."));
        //跳转单项订阅中,只能针对相同类型的SKU进行升级或降级.

        if (!oldPre.equals(newPre)) {
            Log.e(TAG, "upgrade or downgrade the subscription should be among the same type ! ");
            return;
        }

        // The flow type only ends up in cacheSkus. oldSku supplies the purchase token for the
        // replacement.
        purchaseOrSubscription(newSku, "Managed", oldSku);
    }

    /**
     * Purchase or subscribe an item on Google Play; when {@code oldSku} is set and differs from
     * {@code sku}, the purchase replaces the old subscription.
     *
     * @param sku      the item to buy
     * @param flowType the flow type cached for the item
     * @param oldSku   the subscription to replace, or null
     */
    public void purchaseOrSubscription(final String sku, final String flowType, final String oldSku) {

        /**
         *  update the flags cache anyway !
         */
        nativePurchaseBegin();
        // Sent before any check, so the host sees a begin event even for requests that fail
        // immediately. A null context then returns with neither a failure nor an end event.
        lastPurchaseKey = sku;
        cacheSkus.put(sku, flowType);

        if (!isBillingAvailable()) {
            nativePurchaseFailed(11);
            return;
        }

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        if (Utils.checkNetwork(context)) {
            if (platformCode == 32) {
                // The observer and the billing flow both run on the UI thread. The activity must
                // be a LifecycleOwner and is also the activity that launches the flow.
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = CustomActivityManager.getInstance().getMainActivity();
                        if (activity != null) {
                            //防止addObserver多次
                            if (mGpBillingHelper.purchases.hasObservers()) {
                                mGpBillingHelper.purchases.removeObservers((LifecycleOwner) activity);
                            }
                            mGpBillingHelper.purchases.observe((LifecycleOwner) activity, new Observer<ObserveData>() {
                                @Override
                                public void onChanged(ObserveData data) {
                                    TLog.e(TAG, "mGpBillingHelper.purchases:onChanged");
                                    // Clears the flag set just before launchBillingFlow whenever
                                    // any result arrives.
                                    InternalInterfaceManager.getInstance().setLaunchBillingFlow(false);
                                    if (data != null) {
                                        if (data.isSuccess()) {
                                            List<Purchase> purchases = data.getPurchaseList();
                                            if (purchases != null && !purchases.isEmpty()) {
                                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->purchases != null");
                                                for (Purchase purchase1 : purchases) {
                                                    // Only a purchase whose first sku equals this call's
                                                    // sku counts as success. A non-empty list without a
                                                    // match reports nothing: no success, failure or end
                                                    // event. Each new purchase replaces the observer, so
                                                    // only the latest sku is matched.
                                                    if ( purchase1.getSkus().get(0).equals(sku)) {
                                                        nativePurchaseSuccess(sku);
                                                        break;
                                                    }
                                                }
                                            }else {
                                                TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed1");
                                                nativePurchaseFailed(data.getResponseCode());
                                            }
                                        }else {
                                            TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed2");
                                            nativePurchaseFailed(data.getResponseCode());
                                        }
                                    }else {
                                        TLog.e(TAG, "mGpBillingHelper.purchases:onChanged-->nativePurchaseFailed3");
                                        nativePurchaseFailed(11);
                                    }
                                }
                            });

                            //唤起支付
                            SkuDetails newSkuDetails = mGpBillingHelper.getSkuDetails(sku);

                            // SkuDetails come from the helper's cache, which configSkus fills. An
                            // unknown sku fails with 11 while the observer stays attached.
                            if (newSkuDetails == null) {
                                Log.e("Billing", "Could not find SkuDetails to make purchase.");
                                nativePurchaseFailed(11);
                                return;
                            }
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                    .setSkuDetails(newSkuDetails);
                            // A replacement is built only when oldSku differs from sku and a
                            // purchase for it is found in the local database. Otherwise the flow
                            // is a plain purchase of the new sku.
                            if (oldSku != null&&!oldSku.equals(sku)) {
                                Purchase purchase = mGpBillingHelper.getPurchasedItemFromLocalDB(oldSku);
                                if (purchase != null) {
                                    BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(purchase.getPurchaseToken()).build();
                                    flowParamsBuilder.setSubscriptionUpdateParams(params);
                                }
                            }
                            BillingFlowParams flowParams = flowParamsBuilder.build();
                            // Marked true before launching so that other code can see a billing
                            // flow is in progress, until the observer clears it.
                            InternalInterfaceManager.getInstance().setLaunchBillingFlow(true);
                            AnalyticsCenter.getInstace().sendEvent2Firebase("launchBillingFlow",new Bundle());
                            mGpBillingHelper.launchBillingFlow(activity, flowParams);
                        }
                    }
                });
            }
        }else {
            nativePurchaseFailed(11);
        }
    }

    /**
     * Query the informations of products and send them to unity3d as a json array.
     *
     * @param skuKeys the SKUs
     * @see #querySubscriptionInfo(String...)
     */
    public void queryProductsInfo(String... skuKeys) {

        if (!isBillingAvailable()) {
            notifyProductInfosQueryFailed();
            return;
        }

        if (skuKeys == null) {
            return;
        }

        if (platformCode == 32) {
            List<String> skus = Arrays.asList(skuKeys);

            JSONArray array = new JSONArray();//[{},{},{}];

            if (skus != null && !skus.isEmpty()) {
                for (String sku : skus) {
                    SkuDetails skuDetails = mGpBillingHelper.getSkuDetails(sku);
                    if (skuDetails != null) {
                        JSONObject json = new JSONObject();

                        try {
                            json.put("localizedPrice", skuDetails.getPrice());
                            json.put("localizedDescription", skuDetails.getDescription());
                            json.put("localizedTitle", skuDetails.getTitle());
                            json.put("localeId", skuDetails.getPriceCurrencyCode());
                            json.put("productId", skuDetails.getSku());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        array.put(json);
                    }
                }
            }

            String results = "";
            if (array.length() > 0) {
                results = array.toString();
                TLog.d(TAG, "products json:" + results);
            }
            if (AppPlateform.isUnity3D()) {
                if (getUnityMessageListener() != null) {
                    getUnityMessageListener().sendMessage(getGameObjName(), "OnProductsInfos", results);
                }
            }
        }
    }

    /**
     * Query the subscription status of Google Play for the given prefix and notify the engine.
     *
     * @param skuPrefixs prefix of subscription
     */
    public void querySubscriptionInfo(String... skuPrefixs) {
        // Reports to the engine with no listener. Passing more than one prefix yields no result,
        // because dealWithQueriedSubscriptionData returns early.
        querySubcriptionInfoWithCallback(null, true, skuPrefixs);
    }


    public void setUnityIAPListener(UnityIAPListener listener) {
        unityIAPListener = listener;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Sends an empty payload and ignores productId.
     */
    @Override
    public void OnNoRestore(String productId) {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnNoRestore", "");
        }
    }

    @Override
    public void OnPurchaseBegin() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestBegin", "");
        }
    }

    /**
     * Sent after every success or failure report from nativePurchaseSuccess and
     * nativePurchaseFailed.
     */
    @Override
    public void OnPurchaseEnd() {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnProductRequestEnd", "");
        }
    }

    /**
     * For example, a failure on coins.100 with code 11 sends
     * {"product_id":"coins.100","response_index":11}.
     */
    @Override
    public void OnPurchaseFailed(String productId, int response) {
        if (unityMessageListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("product_id", productId);
                json.put("response_index", response);
                String jsonStr = json.toString();
                Log.d(TAG, jsonStr);
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseFailed", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnPurchaseSuccess(String productId) {
        if (unityMessageListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("product_id", productId);
                String jsonStr = json.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnPurchaseSuccess", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty list sends nothing.
     */
    @Override
    public void OnQuerySuccess(List<String> list) {
        if (unityMessageListener != null && list != null && !list.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray(list);
                json.put("product_ids", array);
                String jsonStr = json.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnQuerySuccess", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * nativeQueryFailed passes a response-code message here, and it is sent under the product_id
     * key.
     */
    @Override
    public void OnRestoreFailed(String productId) {
        if (unityMessageListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("product_id", productId);
                String jsonStr = json.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreFailed", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent to Unity as OnRestoreQuerySuccess. A null or empty list sends nothing.
     */
    @Override
    public void OnRestoreQuerrySuccess(List<String> list) {
        if (unityMessageListener != null && list != null && !list.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray(list);
                json.put("product_ids", array);
                String jsonStr = json.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreQuerySuccess", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnRestoreSuccess(String productID) {
        if (unityMessageListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("product_id", productID);
                String jsonStr = json.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRestoreSuccess", jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAndroidIapListener(AndroidIAPListener listener) {
        androidIapListener = listener;
    }

    public AndroidIAPListener getAndroidIapListener() {
        return androidIapListener;
    }

    /**
     * Obtains the shared billing helper from the application and registers internalSetupListener,
     * whose callback sets setupPrepared. The helper must exist before setPublicKey, configSkus or
     * any request.
     */
    public void initIAP() {
        if (platformCode == 32) {
            mGpBillingHelper = BillingClientLifecycle.getInstance(CustomActivityManager.getInstance().getApplication());
            if (mGpBillingHelper != null) {
                mGpBillingHelper.setOnIabSetupFinishedListener(internalSetupListener);
            }
            // nativeFinalize() is only called from destory() when this flag is set
            mBNativeInited = false;
        }
    }

    public void setSetupBillingListener(OnCustomIabSetupFinishedListener setupfinishedListener) {
        customSetupListener = setupfinishedListener;
    }

    /**
     * Calling before initIAP leaves the key unset and only logs an error.
     */
    public void setPublicKey(String publickey) {
        if (mGpBillingHelper != null) {
            mGpBillingHelper.setPublicKey(publickey);
        } else {
            Log.e(SSCIAPHelper.class.toString(), "mHelper is null!");
        }

    }

}
