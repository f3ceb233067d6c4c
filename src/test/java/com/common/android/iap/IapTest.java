/*
 * Drives the SDK's in-app purchase layer against a scripted billing client and checks what reaches
 * the game. start launches the SDK and returns its BillingClientLifecycle. connect swaps in
 * PlayClient through the private setBillingClient hook, installs the test's RSA public key, and
 * replays setup and SkuDetails answers, so purchases built by purchase() verify against the shared
 * key pair. Tests then call SSCIAPHelper entry points and feed onPurchasesUpdated by hand. They
 * compare the Unity messages collected by iapLog, or the AndroidIAPListener events, together with
 * the acknowledge and consume calls PlayClient recorded.
 */
package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestCase;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.utils.MkSDK;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 内购 (setup, 购买, 订阅变更, 恢复, 商品信息, 订阅状态) 与其规则 */
public class IapTest extends SdkTestCase {
    /**
     * COINS is the product the expected calls show being consumed; NOADS is the one acknowledged
     * and kept.
     */
    private static final String NOADS = "com.example.noads", COINS = "com.example.coins100";
    /**
     * VIP is only passed to querySubscriptionInfo as an id prefix; the two subscription SKUs start
     * with it.
     */
    private static final String WEEKLY = "com.example.vip.weekly", MONTHLY = "com.example.vip.monthly", VIP = "com.example.vip";
    /**
     * Unity methods that iapLog keeps; any other message the SDK sends is left out of the
     * comparison.
     */
    private static final List<String> IAP_METHODS = Arrays.asList("OnProductRequestBegin", "OnProductRequestEnd",
            "OnPurchaseSuccess", "OnPurchaseFailed", "OnRestoreFailed", "OnRestoreQuerySuccess", "OnSubscriptionStatus",
            "OnProductsInfos");
    /**
     * Generated by the first start call and then reused by every later test in the JVM, so connect
     * and purchase() share one key pair.
     */
    private static KeyPair keys;

    /** 代替 Play 商店的连接: 启动购买界面, 回答已购查询, 记下确认与消耗 */
    static class PlayClient extends BillingClient {
        /**
         * Purchases per SKU type ("inapp" or "subs") that the purchase queries return; tests fill
         * it after connect.
         */
        final Map<String, List<Purchase>> owned = new HashMap<>();
        /**
         * Synchronized so SDK threads can append while the test thread polls its size and clears
         * it; each entry is "ack", "consume" or "details" followed by a token or a type.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Response code that launchBillingFlow returns; purchaseRules sets it to 7 so that the
         * launch itself fails.
         */
        int launchCode = 0;
        /**
         * Last flow params handed to launchBillingFlow; a test sets it to null before a purchase
         * so it can detect the next launch.
         */
        BillingFlowParams launched;

        /**
         * 2 is the billing library's CONNECTED state, which agrees with isReady returning true.
         */
        public int getConnectionState() { return 2; }
        public BillingResult isFeatureSupported(String f) { return result(0); }
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { launched = p; return result(launchCode); }
        /**
         * Gives a null purchase list for a type with no entry in owned, whereas
         * queryPurchasesAsync substitutes an empty list.
         */
        public Purchase.PurchasesResult queryPurchases(String t) { return new Purchase.PurchasesResult(result(0), owned.get(t)); }
        /**
         * Only records the token; the listener is never called, so no acknowledge result comes
         * back to the SDK (consumeAsync behaves the same way).
         */
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { calls.add("ack " + p.getPurchaseToken()); }
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { calls.add("consume " + p.getPurchaseToken()); }
        public void endConnection() { }
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String t, PurchasesResponseListener l) {
            l.onQueryPurchasesResponse(result(0), owned.containsKey(t) ? owned.get(t) : new ArrayList<>());
        }
        /**
         * Records only the SKU type; connect answers the query itself by calling
         * onSkuDetailsResponse.
         */
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { calls.add("details " + p.getSkuType()); }
        /**
         * Does nothing, because connect calls onBillingSetupFinished directly.
         */
        public void startConnection(BillingClientStateListener l) { }
        public boolean isReady() { return true; }
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Play 签名的购买 (用测试自己的密钥) */
    static Purchase purchase(String sku, String extra, boolean genuine) throws Exception {
        // JSON shaped like a Play purchase, with fixed orderId GPA.1, purchaseTime 1 and token
        // "tok-" plus the SKU. extra must be empty or start with a comma; for example
        // ,"acknowledged":false is appended right after the token field.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseToken\":\"tok-"
                + sku + "\"" + extra + "}";
        // SHA1withRSA over the UTF-8 JSON, signed with the private half of keys; the SDK receives
        // the public half in connect.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // For a forged purchase the signature covers the text with orderId GPA.2 while the
        // Purchase carries GPA.1, so the signature does not match the JSON.
        signer.update((genuine ? json : json.replace("GPA.1", "GPA.2")).getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /**
     * Every product costs $0.99 (990000 micros, USD) and is titled "T " plus its id; the
     * OnProductsInfos expectation repeats exactly these values.
     */
    static SkuDetails details(String sku, String type) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"T " + sku + "\",\"description\":\"D\"}");
    }

    /** 启动 SDK (真实 billing 4.0.0 报告不可用), 等 setup 结果送达 */
    private BillingClientLifecycle start(MkSDK.Builder builder) throws Exception {
        // Lazy key generation; start must run before connect or purchase(), both of which read
        // keys.
        if (keys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            keys = gen.generateKeyPair();
        }
        // The 300 ms run gives the SDK's own billing setup time before the lifecycle field is
        // read.
        startSdk(builder);
        runFor(300);
        return MkSDK.getInstance().getIAPHelper().mGpBillingHelper;
    }

    /** Play 连接成功: 换入 PlayClient, 走 lifecycle 自己的回调 (setup OK, SkuDetails 应答) */
    private PlayClient connect(BillingClientLifecycle lc) throws Exception {
        PlayClient play = new PlayClient();
        // setBillingClient is private, so reflection swaps the lifecycle's client for PlayClient
        // without any real connection.
        Method hook = BillingClientLifecycle.class.getDeclaredMethod("setBillingClient", BillingClient.class);
        hook.setAccessible(true);
        hook.invoke(lc, play);
        // Base64 of the X.509 encoding of the test public key, set here before any purchase is
        // delivered so that signature checks use the test key.
        lc.setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Reporting setup OK makes the SDK query SkuDetails; the wait and the assertion expect
        // exactly two details calls, inapp first and then subs.
        lc.onBillingSetupFinished(result(0));
        runUntil(() -> play.calls.size() == 2, 5000); // MkSDK 用 assets/iap-config.json 配置, 查询两类 SkuDetails
        assertEquals(Arrays.asList("details inapp", "details subs"), play.calls);
        // Cleared so that later assertions on calls see only acknowledge and consume entries.
        play.calls.clear();
        // Only these four SKUs get SkuDetails; any other id, such as com.example.unknown, later
        // fails with 11.
        lc.onSkuDetailsResponse(result(0), Arrays.asList(details(NOADS, "inapp"), details(COINS, "inapp")));
        lc.onSkuDetailsResponse(result(0), Arrays.asList(details(WEEKLY, "subs"), details(MONTHLY, "subs")));
        return play;
    }

    /**
     * Drains the Unity buffer under its lock. It keeps IAP messages as "method argument" in send
     * order, then clears the whole buffer, non-IAP messages included, so the next call sees only
     * newer messages.
     */
    private static List<String> iapLog(UnityMessages unity) {
        List<String> log = new ArrayList<>();
        synchronized (unity.sent) {
            for (String[] m : unity.sent) {
                if (IAP_METHODS.contains(m[0])) {
                    log.add(m[0] + " " + m[1]);
                }
            }
            unity.sent.clear();
        }
        return log;
    }

    /**
     * Concatenates the value of every declared field by reflection; the test uses it on
     * BillingFlowParams to find the chosen SKU JSON and the old purchase token without using
     * getters.
     */
    private static String fieldsOf(Object o) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Field f : o.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            sb.append(f.get(o)).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void billingUnavailableReachesUnityAsFailures() throws Exception {
        UnityMessages unity = new UnityMessages();
        // Platform 4 with a Unity listener. PlayClient is never installed in this test, so the
        // SDK's own billing client stays unavailable.
        BillingClientLifecycle lc = start(builder(4).setUnityMessageListener(unity));
        SSCIAPHelper iap = MkSDK.getInstance().getIAPHelper();
        // 生命周期自己连接; 没有 Play 商店时 billing 4.0.0 报告 3 (BILLING_UNAVAILABLE)
        IabResult[] setup = new IabResult[1];
        lc.setOnIabSetupFinishedListener(r -> setup[0] = r);
        runUntil(() -> setup[0] != null, 5000);
        // The result's text must carry the response code 3.
        assertTrue(setup[0].toString(), !setup[0].isSuccess() && setup[0].toString().contains("(3)"));

        // Only this first request is expected to produce OnProductRequestBegin; the subscription
        // failure that follows is logged with an End but no Begin of its own.
        iap.onPurchase_Native(NOADS, "inapp");
        iap.onSbuscription_Native(MONTHLY, "subs");
        iap.onQuery_Native(true);
        iap.querySubscriptionInfo(VIP);
        iap.queryProductsInfo(NOADS);
        runFor(300);
        assertEquals(Arrays.asList("OnProductRequestBegin ",
                "OnPurchaseFailed {\"product_id\":\"com.example.noads\",\"response_index\":11}", "OnProductRequestEnd ",
                "OnPurchaseFailed {\"product_id\":\"com.example.vip.monthly\",\"response_index\":11}", "OnProductRequestEnd ",
                "OnRestoreFailed {\"product_id\":\"IAP_NOT_READY\"}",
                "OnSubscriptionStatus {\"is_valid\":\"0\",\"id_prefix\":\"com.example.vip\",\"id\":\"\"}",
                "OnProductsInfos "), iapLog(unity));
    }

    @Test
    public void signedPurchasesReachUnityAsSuccess() throws Exception {
        UnityMessages unity = new UnityMessages();
        BillingClientLifecycle lc = start(builder(4).setUnityMessageListener(unity));
        PlayClient play = connect(lc);
        SSCIAPHelper iap = MkSDK.getInstance().getIAPHelper();

        // 购买: 启动购买界面, Play 经 PurchasesUpdatedListener 送回签名正确的购买
        iap.onPurchase_Native(NOADS, "inapp");
        // Short run so the launch reaches PlayClient; isLaunchBillingFlow is expected to stay true
        // until the purchase result has been handled.
        runFor(100);
        assertTrue(InternalInterfaceManager.getInstance().isLaunchBillingFlow());
        // acknowledged false makes this purchase the one that triggers the single "ack" call
        // asserted below.
        lc.onPurchasesUpdated(result(0), Collections.singletonList(purchase(NOADS, ",\"acknowledged\":false", true)));
        runUntil(() -> unity.last("OnProductRequestEnd") != null, 5000);
        assertFalse(InternalInterfaceManager.getInstance().isLaunchBillingFlow());
        assertEquals(Collections.singletonList("ack tok-" + NOADS), play.calls);

        // 恢复: 来自本地 PurchaseDatabase; 商品信息: 有 SkuDetails 的才列出
        iap.onQuery_Native(true);
        // NOADS, stored by the purchase just handled, is the one id restore is expected to list.
        // com.example.unknown has no SkuDetails, so the OnProductsInfos array holds only NOADS.
        iap.queryProductsInfo(NOADS, "com.example.unknown");
        // 订阅状态与订阅变更: 已有周订阅, 改订月订阅时带上旧订阅的 token
        play.owned.put("subs", Collections.singletonList(purchase(WEEKLY, "", true)));
        iap.querySubscriptionInfo(VIP);
        runFor(300);
        // Reset so that the wait below can only end on the subscription change's own launch.
        play.launched = null;
        iap.onSbuscription_Native(MONTHLY, "subs");
        runUntil(() -> play.launched != null, 5000);
        // The flow params must contain MONTHLY's SkuDetails JSON and the token
        // tok-com.example.vip.weekly of the subscription being replaced.
        String flow = fieldsOf(play.launched);
        assertTrue(flow, flow.contains("\"productId\":\"" + MONTHLY) && flow.contains("tok-" + WEEKLY));
        // The monthly purchase is delivered like any other purchase and is expected to end with
        // its own Begin, Success and End.
        lc.onPurchasesUpdated(result(0), Collections.singletonList(purchase(MONTHLY, "", true)));
        runFor(300);

        assertEquals(Arrays.asList("OnProductRequestBegin ", "OnPurchaseSuccess {\"product_id\":\"com.example.noads\"}",
                "OnProductRequestEnd ", "OnRestoreQuerySuccess {\"product_ids\":[\"com.example.noads\"]}",
                "OnProductsInfos [{\"localizedPrice\":\"$0.99\",\"localizedDescription\":\"D\",\"localizedTitle\":"
                        + "\"T com.example.noads\",\"localeId\":\"USD\",\"productId\":\"com.example.noads\"}]",
                "OnSubscriptionStatus {\"is_valid\":\"1\",\"id\":\"com.example.vip.weekly\",\"id_prefix\":\"com.example.vip\"}",
                "OnProductRequestBegin ", "OnPurchaseSuccess {\"product_id\":\"com.example.vip.monthly\"}",
                "OnProductRequestEnd "), iapLog(unity));
    }

    @Test
    public void androidGameHearsFailuresThenSignedPurchases() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // Platform 1 without a Unity listener; results are expected on the AndroidIAPListener
        // registered next.
        BillingClientLifecycle lc = start(builder(1));
        MkSDK.getInstance().setAndroidNativeIapListener(new AndroidIAPListener() {
            public void onSubscriptionValid(String p) { heard.add("valid " + p); }
            public void onSubscriptionInvalid(String p) { heard.add("invalid " + p); }
            public void OnPurchaseFailed(String id, int code) { heard.add("failed " + id + " " + code); }
            public void OnPurchaseSuccess(String id) { heard.add("success " + id); }
            public void OnRestoreFailed(String msg) { heard.add("restore failed " + msg); }
            public void OnRestoreQuerrySuccess(List<String> ids) { heard.add("restored " + ids); }
            public void OnNoRestore(String id) { heard.add("no restore"); }
        });
        SSCIAPHelper iap = MkSDK.getInstance().getIAPHelper();
        // These three calls run before connect, while billing is unavailable; they produce the
        // first three heard entries.
        iap.onPurchase_Native(NOADS, "inapp");
        iap.onQuery_Native(true);
        iap.querySubscriptionInfo(VIP);
        runFor(200);

        PlayClient play = connect(lc);
        // Filled after connect: NOADS is unacknowledged and COINS carries no flags, plus a weekly
        // subscription is owned for the status query.
        play.owned.put("inapp", Arrays.asList(purchase(NOADS, ",\"acknowledged\":false", true), purchase(COINS, "", true)));
        play.owned.put("subs", Collections.singletonList(purchase(WEEKLY, "", true)));
        iap.onQuery_Native(true); // 本地库为空: 向 Play 查询; 可消耗品被消耗而不算恢复, 未确认的被确认
        iap.querySubscriptionInfo(VIP);
        runFor(300);
        assertEquals(Arrays.asList("ack tok-" + NOADS, "consume tok-" + COINS), play.calls);
        // A consumed product must not be written to the local purchase database.
        assertTrue(lc.getPurchasedItemFromLocalDB(COINS) == null);
        iap.onPurchase_Native(NOADS, "inapp");
        lc.onPurchasesUpdated(result(0), Collections.singletonList(purchase(NOADS, "", true)));
        runFor(300);
        iap.onPurchase_Native(NOADS, "inapp"); // 伪造的签名被拒
        // genuine false means the signature was made over the GPA.2 text; the purchase is expected
        // to be rejected as failure code 6.
        lc.onPurchasesUpdated(result(0), Collections.singletonList(purchase(NOADS, "", false)));
        runFor(300);

        // The expected order is the three pre-connect failures, then restore and subscription
        // answers from Play, then one success and the rejected forgery.
        assertEquals(Arrays.asList("failed com.example.noads 11", "restore failed IAP_NOT_READY", "invalid " + VIP,
                "restored [com.example.noads]", "valid " + VIP, "success com.example.noads", "failed com.example.noads 6"),
                heard);
    }

    @Test
    public void purchaseRules() throws Exception {
        UnityMessages unity = new UnityMessages();
        BillingClientLifecycle lc = start(builder(4).setUnityMessageListener(unity));
        PlayClient play = connect(lc);
        SSCIAPHelper iap = MkSDK.getInstance().getIAPHelper();

        // 可消耗品被消耗且不进本地库; 待付款的购买不算; 已确认的不再确认
        iap.onPurchase_Native(COINS, "inapp");
        // One update carries three purchases: COINS plain, NOADS pending (purchaseState 4) and
        // WEEKLY already acknowledged. Only the requested COINS is expected to get
        // OnPurchaseSuccess.
        lc.onPurchasesUpdated(result(0), Arrays.asList(purchase(COINS, "", true),
                purchase(NOADS, ",\"purchaseState\":4", true), purchase(WEEKLY, ",\"acknowledged\":true", true)));
        runFor(300);
        assertEquals(Collections.singletonList("consume tok-" + COINS), play.calls);
        assertTrue(lc.getPurchasedItemFromLocalDB(COINS) == null && lc.getPurchasedItemFromLocalDB(NOADS) == null);
        // WEEKLY, already acknowledged, is stored without any "ack" call.
        assertEquals("tok-" + WEEKLY, lc.getPurchasedItemFromLocalDB(WEEKLY).getPurchaseToken());
        // 用户取消 (1) 与启动失败 (7 已拥有) 的代码原样送到游戏; 没有 SkuDetails 的商品是 11
        iap.onPurchase_Native(NOADS, "inapp");
        // The cancel comes with code 1 and no purchase list at all.
        lc.onPurchasesUpdated(result(1), null);
        runFor(300);
        // The launch itself now returns 7, so no onPurchasesUpdated call is needed for this
        // failure.
        play.launchCode = 7;
        iap.onPurchase_Native(NOADS, "inapp");
        runFor(300);
        // launchCode is still 7, yet the expected code is 11, so the missing SkuDetails is
        // reported before any launch.
        iap.onPurchase_Native("com.example.unknown", "inapp");
        // Play 上没有拥有的商品: 恢复失败, 代码 0 的文字
        iap.onQuery_Native(false);
        runFor(300);

        assertEquals(Arrays.asList("OnProductRequestBegin ", "OnPurchaseSuccess {\"product_id\":\"com.example.coins100\"}",
                "OnProductRequestEnd ",
                "OnProductRequestBegin ", "OnPurchaseFailed {\"product_id\":\"com.example.noads\",\"response_index\":1}",
                "OnProductRequestEnd ",
                "OnProductRequestBegin ", "OnPurchaseFailed {\"product_id\":\"com.example.noads\",\"response_index\":7}",
                "OnProductRequestEnd ",
                "OnProductRequestBegin ", "OnPurchaseFailed {\"product_id\":\"com.example.unknown\",\"response_index\":11}",
                "OnProductRequestEnd ", "OnRestoreFailed {\"product_id\":\"OK\"}"), iapLog(unity));
    }
}
