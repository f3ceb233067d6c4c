/*
 * Wraps one BillingClient, which is created and connected in the constructor and reconnected
 * whenever the service disconnects. A successful setup triggers SKU detail queries for the
 * configured inapp and subs lists, and the results are cached by SKU. Purchases from the purchase
 * flow or from purchase queries are filtered down to PURCHASED ones whose signature verifies
 * against the setPublicKey key. Consumables are then consumed, and the rest are acknowledged and
 * saved to PurchaseDatabase. Outcomes go to three one-shot LiveData streams, or to a restore
 * listener on the main thread. setPublicKey must run before purchases arrive, since without a key
 * every purchase is dropped.
 */
package com.common.android.iap.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.common.android.ads.tools.TLog;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google Play Billing 4.0.0 的封装: 连接, SkuDetails, 购买, 查询; 结果以一次性事件发到LiveData
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    private static final String TAG = "BillingClientLifecycle";
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BillingClientLifecycle instance;

    /**
     * Results of the purchase flow, including immediate launch failures. Because the pending flag
     * is shared, only one observer receives each value.
     */
    public final MutableLiveData<ObserveData> purchases = new SingleLiveData();
    /**
     * Results of inapp purchase queries, filled only when no listener is given.
     */
    public final MutableLiveData<ObserveData> queriedPurchases = new SingleLiveData();
    /**
     * Results of subs purchase queries.
     */
    public final MutableLiveData<ObserveData> queriedSubscriptions = new SingleLiveData();

    private final Application app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in onSkuDetailsResponse and read by getSkuDetails and detailsJson.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();
    private BillingClient billingClient;
    private OnCustomIabSetupFinishedListener setupListener;
    /**
     * The last setup outcome, kept so that a listener registered after setup still gets notified.
     */
    private IabResult setupResult;
    /**
     * Null until setPublicKey succeeds; while it is null, isSignatureValid rejects every purchase.
     */
    private PublicKey publicKey;
    /**
     * These lists stay empty until configSkus runs. Until then no detail query is sent, nothing is
     * consumed, and every stored purchase from onPurchasesUpdated is typed inapp.
     */
    private List<String> inappSkus = new ArrayList<>();
    private List<String> subsSkus = new ArrayList<>();
    private List<String> consumableSkus = new ArrayList<>();

    private BillingClientLifecycle(Application app) {
        this.app = app;
        // Registers this object for purchase updates; this library version needs
        // enablePendingPurchases before the client can be built.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        // The connection starts at once, but onBillingSetupFinished arrives later, so callers
        // learn of readiness through setOnIabSetupFinishedListener.
        billingClient.startConnection(this);
    }

    /**
     * Only the Application passed on the first call is kept; later calls ignore their argument.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(app);
                }
            }
        }
        return instance;
    }

    // 仅供测试: 换入一个BillingClient
    void setBillingClient(BillingClient client) {
        // This starts no connection on the new client.
        billingClient = client;
    }

    public void setOnIabSetupFinishedListener(OnCustomIabSetupFinishedListener l) {
        setupListener = l;
        // If setup has already finished, the stored result is posted to the new listener at once;
        // otherwise onBillingSetupFinished will notify it.
        if (setupResult != null) {
            notifySetup(l, setupResult);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        setupResult = new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        TLog.d(TAG, "onBillingSetupFinished: " + setupResult);
        notifySetup(setupListener, setupResult);
        // SKU details are fetched only after a successful connection; a failed setup leaves the
        // cache unchanged.
        if (setupResult.isSuccess()) {
            querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        TLog.d(TAG, "onBillingServiceDisconnected, reconnect");
        // Reconnects at once. Each reconnect produces a new onBillingSetupFinished, which queries
        // SKU details again on success.
        billingClient.startConnection(this);
    }

    private void notifySetup(final OnCustomIabSetupFinishedListener l, final IabResult result) {
        // With no listener set yet, nothing is posted; setOnIabSetupFinishedListener delivers the
        // stored result later.
        if (l == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onIabSetupFinished(result);
            }
        });
    }

    public void setPublicKey(String base64PublicKey) {
        try {
            // Expects a Base64 X.509-encoded RSA public key. A decode or parse failure is only
            // logged and leaves any earlier key in place.
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            TLog.e(TAG, "invalid public key: " + e);
        }
    }

    /**
     * @param skusJson {"inapp":[...],"subs":[...],"consumable":[...]}
     */
    public void configSkus(String skusJson) {
        try {
            JSONObject json = new JSONObject(skusJson);
            // optJSONArray returns null for a missing key, and toList turns that into an empty
            // list, so an omitted type clears its list.
            inappSkus = toList(json.optJSONArray(BillingClient.SkuType.INAPP));
            subsSkus = toList(json.optJSONArray(BillingClient.SkuType.SUBS));
            consumableSkus = toList(json.optJSONArray("consumable"));
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, before any list is replaced, so
            // malformed JSON keeps all three earlier lists.
            TLog.e(TAG, "configSkus: " + e.getMessage());
            return;
        }
        // When the client is not ready yet, the next successful setup queries the new lists
        // instead.
        if (billingClient.isReady()) {
            querySkuDetails();
        }
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString converts non-string elements, so 5 becomes "5".
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * Consumable SKUs get no details query of their own; their details are fetched only if they
     * are also listed under inapp or subs.
     */
    private void querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.INAPP, inappSkus);
        querySkuDetails(BillingClient.SkuType.SUBS, subsSkus);
    }

    private void querySkuDetails(String type, List<String> skus) {
        // A type with no configured SKUs sends no query.
        if (skus.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        TLog.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
        // Failed or null responses leave the cache untouched. Successful ones add or replace
        // entries by SKU and never remove others.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (SkuDetails details : list) {
                skuDetailsMap.put(details.getSku(), details);
            }
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Serializes the cached SkuDetails with Gson so it can be stored beside the purchase; returns
     * null if details for that SKU were never fetched.
     */
    private String detailsJson(String sku) {
        SkuDetails details = skuDetailsMap.get(sku);
        return details == null ? null : new Gson().toJson(details);
    }

    /**
     * Rebuilds a Purchase with Gson from the JSON that handlePurchases saved, or returns null if
     * the SKU has no row. Each call opens and closes its own helper.
     */
    public Purchase getPurchasedItemFromLocalDB(String sku) {
        PurchaseDatabase db = new PurchaseDatabase(app);
        try {
            String json = db.queryPurchaseJson(sku);
            return json == null ? null : new Gson().fromJson(json, Purchase.class);
        } finally {
            db.close();
        }
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only an immediate launch failure is reported here; the outcome of a flow that did launch
        // arrives in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        TLog.d(TAG, "launchBillingFlow: " + result.getResponseCode());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchases.postValue(new ObserveData(false, result.getResponseCode(), null));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        TLog.d(TAG, "onPurchasesUpdated: " + code);
        // Error codes such as a user cancel are posted with the library's raw list, without
        // filtering or storing anything.
        if (code != BillingClient.BillingResponseCode.OK) {
            purchases.postValue(new ObserveData(false, code, list));
            return;
        }
        // Pending or unverified purchases are removed before anything is consumed, acknowledged or
        // stored.
        List<Purchase> kept = filterPurchases(list);
        PurchaseDatabase db = new PurchaseDatabase(app);
        try {
            handlePurchases(db, kept, null);
        } finally {
            db.close();
        }
        // If every purchase was dropped, for example a pending one, the event reports failure with
        // ERROR (6) even though the library said OK. The posted list holds all kept purchases,
        // consumables included.
        purchases.postValue(kept.isEmpty() ? new ObserveData(false, BillingClient.BillingResponseCode.ERROR, kept)
                : new ObserveData(true, BillingClient.BillingResponseCode.OK, kept));
    }

    /**
     * 可消耗品消耗掉, 不存; 其余的未确认则确认, 再存入本地库
     *
     * @param skuType 存入的类型, null 时按配置区分 "inapp" / "subs"
     * @return 存入本地库的购买项
     */
    private List<Purchase> handlePurchases(PurchaseDatabase db, List<Purchase> kept, String skuType) {
        List<Purchase> stored = new ArrayList<>();
        for (Purchase purchase : kept) {
            // Only the first SKU of each purchase is used, so a multi-SKU purchase is handled and
            // stored under that one SKU.
            String sku = purchase.getSkus().get(0);
            // Consumables are consumed asynchronously and never stored, so they appear neither in
            // the database nor in the returned list.
            if (consumableSkus.contains(sku)) {
                consume(purchase);
            } else {
                if (!purchase.isAcknowledged()) {
                    // Acknowledgement runs asynchronously, and the purchase is stored whatever its
                    // result turns out to be.
                    acknowledge(purchase);
                }
                // When skuType is null, as it is from onPurchasesUpdated, a SKU is typed subs only
                // if subsSkus lists it, and inapp otherwise.
                String type = skuType != null ? skuType
                        : subsSkus.contains(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                // sku is the primary key, so this replaces any existing row for the same SKU.
                db.savePurchase(sku, type, new Gson().toJson(purchase), detailsJson(sku));
                stored.add(purchase);
            }
        }
        return stored;
    }

    // 只保留已付款且签名正确的购买项
    private List<Purchase> filterPurchases(List<Purchase> list) {
        List<Purchase> kept = new ArrayList<>();
        if (list != null) {
            for (Purchase purchase : list) {
                // Pending purchases and those that fail the signature check are both dropped here
                // and only logged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                    kept.add(purchase);
                } else {
                    TLog.w(TAG, "purchase dropped: " + purchase.getSkus());
                }
            }
        }
        return kept;
    }

    private boolean isSignatureValid(Purchase purchase) {
        if (publicKey == null) {
            return false;
        }
        try {
            // Verifies the purchase's original JSON bytes against its Base64-decoded signature
            // with SHA1withRSA; any exception counts as invalid.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            TLog.e(TAG, "signature verification failed: " + e);
            return false;
        }
    }

    private void consume(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The consume result is only logged.
                TLog.d(TAG, "onConsumeResponse: " + billingResult.getResponseCode());
            }
        });
    }

    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The acknowledgement result is only logged.
                TLog.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
            }
        });
    }

    /**
     * @param skuType "inapp" or "subs"
     */
    public void queryPurchasesAsync(String skuType) {
        // No listener is passed, so the results go to queriedPurchases or queriedSubscriptions.
        queryPurchases(skuType, null);
    }

    public void queryPurchasesAsyncForRestore(QueryInventoryFinishedListener l) {
        // A restore always queries inapp and reports to the given listener instead of to LiveData.
        queryPurchases(BillingClient.SkuType.INAPP, l);
    }

    private void queryPurchases(final String skuType, final QueryInventoryFinishedListener l) {
        billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                final int code = billingResult.getResponseCode();
                TLog.d(TAG, "onQueryPurchasesResponse(" + skuType + "): " + code);
                final List<Purchase> owned = new ArrayList<>();
                if (code == BillingClient.BillingResponseCode.OK) {
                    PurchaseDatabase db = new PurchaseDatabase(app);
                    try {
                        // Rows of this type are deleted first, so after a successful query the
                        // table holds just this query's stored purchases for that type. A failed
                        // query leaves the rows as they were.
                        db.deletePurchases(skuType);
                        owned.addAll(handlePurchases(db, filterPurchases(list), skuType));
                    } finally {
                        db.close();
                    }
                }
                if (l != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed query passes null rather than an empty list, so the
                            // listener can tell a failure apart from owning nothing.
                            l.onQueryInventoryFinished(code, code == BillingClient.BillingResponseCode.OK ? owned : null);
                        }
                    });
                } else {
                    // Any type other than subs goes to queriedPurchases.
                    MutableLiveData<ObserveData> target = BillingClient.SkuType.SUBS.equals(skuType) ? queriedSubscriptions : queriedPurchases;
                    // On failure this stream gets an empty list, not null, with success set to
                    // false.
                    target.postValue(new ObserveData(code == BillingClient.BillingResponseCode.OK, code, owned));
                }
            }
        });
    }

    /**
     * 一次性事件: 每个值只分发一次, 重新observe时不会收到旧值
     */
    private static class SingleLiveData extends MutableLiveData<ObserveData> {

        /**
         * One flag is shared by all wrapped observers, so with several observers only the first to
         * run receives each value.
         */
        private final AtomicBoolean pending = new AtomicBoolean(false);

        @Override
        public void observe(LifecycleOwner owner, final Observer<? super ObserveData> observer) {
            super.observe(owner, new Observer<ObserveData>() {
                @Override
                public void onChanged(ObserveData data) {
                    // compareAndSet clears the flag on the first delivery, so later calls for the
                    // same value are skipped.
                    if (pending.compareAndSet(true, false)) {
                        observer.onChanged(data);
                    }
                }
            });
        }

        @Override
        public void setValue(ObserveData value) {
            // postValue ends in setValue on the main thread, so posted values set the flag too.
            pending.set(true);
            super.setValue(value);
        }
    }
}
