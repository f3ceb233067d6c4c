/*
 * Keeps the promo ad creatives for one ad slot, grouped by integer rank, and keeps one of them as
 * the current creative whose assets are downloaded and reported to listeners. loadCreatives must
 * run first: it parses the incoming JSON array, merges it with the list persisted under cacheKey
 * (a full refresh happens only when the stored copy is missing or 24 or more hours old), builds
 * the rank map and sorts the ranks. updateCurrentCreative then picks a showable creative, at
 * random among the lowest usable rank, and starts downloadCurrentCreative. Download failures post
 * a message to a main-thread handler that retries until the creative can no longer retry, after
 * which another creative is picked. The persisted list is rewritten whenever creatives are added,
 * replaced or found newly installed.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.tools.TLog;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理同一广告位的多个广告素材：按级别分组并缓存，
 * 同一时间只挑选一个广告用于显示。
 */

public class PromoCreativeCache {

    private static String logTag = "PromoAdCreative";

    /**
     * Storage key for the persisted creative list; the same key with "_TIME" appended holds the
     * last full-refresh time in milliseconds.
     */
    private String cacheKey;
    /**
     * Topic id from loadCreatives, sent as "ads_id" in every download event bundle and shown in
     * log lines.
     */
    private String adId;

    /**
     * Creative chosen for display; downloads, retries and listener callbacks all act on whatever
     * this holds at the moment they run.
     */
    private DfpCustomPromo currentCreative;

    /**
     * Created only in loadCreatives, so addListener, updateCurrentCreative and the download
     * callbacks need loadCreatives to have run first.
     */
    private List<CreativeListener> listeners;
    /**
     * Rank to creatives of that rank; filled from cachedCreatives or the fresh JSON, and read by
     * both pick methods.
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> creativesByLevel;

    /**
     * List that saveCache writes out as JSON; entries are matched by content hash, not by object
     * identity.
     */
    private ArrayList<DfpCustomPromo> cachedCreatives = null;
    /**
     * Ranks in ascending order, rebuilt by sortLevels; pickCreative uses it to jump over ranks
     * that have no entry.
     */
    private ArrayList<Integer> sortedLevels = null;
    private Gson gson = null;

    /**
     * Main-looper handler that runs download retries; release clears it, and onDownloadResult then
     * stops scheduling retries.
     */
    private Handler mainHandler;

    //<editor-fold desc="Gson">
    private void ensureGson(){
        // Created lazily so that saveCache and the cached-branch parse share one instance.
        if (gson == null){
            gson = new GsonBuilder().create();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Handler">
    private void ensureHandler(){
        if (mainHandler == null){
            // Bound to the main looper, so each retry posted from a download callback runs
            // downloadCurrentCreative on the main thread.
            mainHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // 1000 is the only message sent, by onDownloadResult after a failed download.
                    if (msg.what == 1000){
                        downloadCurrentCreative();
                    }
                }
            };
        }
    }
    //</editor-fold>

    //<editor-fold desc="Inner Sort and Save">
    private void sortLevels(){
        // Without the map there are no ranks to sort, so sortedLevels keeps its old value.
        if (creativesByLevel == null){
            return;
        }
        // Takes a snapshot of the keys, so later map changes need another call to this method.
        sortedLevels = new ArrayList<>(creativesByLevel.keySet());
        Collections.sort(sortedLevels, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return (lhs > rhs) ? 1 : -1;
            }
        });
    }

    /**
     * Wraps cachedCreatives in CachedCreativeData, the same type loadCreatives parses back from
     * the stored JSON.
     */
    private void saveCache(){
        ensureGson();
        CachedCreativeData ccd = new CachedCreativeData();
        ccd.cachedDfpCustomPromoList = cachedCreatives;
        saveJsonConfig(gson.toJson(ccd));
    }
    //</editor-fold>

    //<editor-fold desc="Life Cycle Management">
    public void onDestroy(){

    }

    /**
     * Drops every pending retry message before nulling the handler; a later loadCreatives creates
     * a new one through ensureHandler.
     */
    public void release(){
        onDestroy();
        if (mainHandler != null){
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
    }
    //</editor-fold>

    //<editor-fold desc="Cached Data Management">
    public void saveJsonConfig(String json){
        // Overwrites the stored list under cacheKey; loadCreatives treats an empty stored value as
        // having no cache.
        InternalInterfaceManager.updateLocalJsonConfig(cacheKey, json);
    }

    public void saveLastUpdateTime(){
        // Stored as a decimal millisecond string, which isCacheExpired reads back with
        // Long.parseLong.
        InternalInterfaceManager.updateLocalJsonConfig(cacheKey + "_TIME", "" + System.currentTimeMillis());
    }

    /**
     * Missing timestamp counts as not expired; loadCreatives still does a full refresh in that
     * case when the cache JSON is also empty.
     */
    public boolean isCacheExpired(){
        String time = InternalInterfaceManager.getLocalJsonConfig(cacheKey + "_TIME");
        boolean expired = false;
        if (!TextUtils.isEmpty(time)){
            long timeValue = Long.parseLong(time);
            long current = System.currentTimeMillis();
            // Whole hours by integer division, e.g. a gap of 90,000,000 ms gives 90,000 s and then
            // 25 h, which is past the 24-hour limit; 86,399,999 ms gives 23 h and is not expired.
            long delta = (current - timeValue)/1000/3600;
            TLog.i(logTag, "check expired: delta =  " + delta + " hour(s)");
            if (delta >= 24){
                expired = true;
            }
        }
        return expired;
    }
    //</editor-fold>

    //<editor-fold desc="Creative List Management">
    public void updateCurrentCreative(){
        // Picks the next creative to show, starts its download, and reports the result, which may
        // be null, to every listener.
        TLog.i(logTag, "AdCreative:[" + adId + "] + checking CurrentPromoAd Is Changed");
        DfpCustomPromo tempCurPos = currentCreative;
        if (tempCurPos != null){
            // Starts the search at the current creative's own rank, so another showable creative
            // of the same rank can be chosen before any higher rank.
            DfpCustomPromo pdb = pickCreative(tempCurPos.getRank());
            if (pdb == null){
                TLog.i(logTag, "递归查找没有找到可用的 DfpCustomPromo, 已没有可用显示的广告");
            }
            tempCurPos = pdb;
        }else {
            TLog.i(logTag, "正在尝试调用pickAvailableDfpCustomPromo()获取可用对象");
            // With nothing current yet, the search starts from the lowest rank instead.
            tempCurPos = pickAvailableCreative();
        }
        // Set before downloading because downloadCurrentCreative and its callbacks read the field,
        // not a parameter.
        currentCreative = tempCurPos;
        if (currentCreative != null){
            downloadCurrentCreative();
        }
        // Listeners are told of the change even when no creative could be picked, so they receive
        // null in that case.
        for (CreativeListener listener : listeners) {
            if (null != listener){
                listener.onCurrentCreativeChanged(currentCreative);
            }
        }
    }

    /**
     * Empty JSON leaves all state untouched; empty cacheKey or topicId keep their earlier values,
     * so the first call needs a non-empty cacheKey.
     */
    public void loadCreatives(String cacheKey, String jsonValue, String topicId){
        if (TextUtils.isEmpty(jsonValue)){
            return;
        }
        if (!TextUtils.isEmpty(topicId)){
            adId = topicId;
        }
        if (!TextUtils.isEmpty(cacheKey)){
            this.cacheKey = cacheKey;
        }
        if (listeners == null){
            listeners = new ArrayList<>();
        }
        if (creativesByLevel == null){
            creativesByLevel = new ConcurrentHashMap<>();
        }
        if (sortedLevels == null){
            sortedLevels = new ArrayList<>();
        }
        // The handler must exist before any download starts, or failed downloads would not be
        // retried.
        ensureHandler();
        String cacheJson = InternalInterfaceManager.getLocalJsonConfig(this.cacheKey);
        // Full refresh path: the fresh JSON replaces the stored list and resets the 24-hour
        // window.
        if (isCacheExpired() || TextUtils.isEmpty(cacheJson)){
            // 超过24小时，更新，或者没有缓存
            try {
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(jsonValue).getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement json : jsonArray) {
                    DfpCustomPromo bean = gson.fromJson(json, DfpCustomPromo.class);
                    TLog.d(logTag, "bean's Raw data : \n" + bean.toString());
                    // Creatives promoting this app itself are never grouped or cached.
                    if (isOwnPackage(bean.getStoreId())) {
                        continue;
                    }
                    // Check App Installed
                    bean.setAppInstalled(
                            InternalInterfaceManager
                                    .getInstance()
                                    .checkAppInstalled(bean.getStoreId()));
                    TLog.i(logTag, "After local check, bean's data : \n" + bean.toString());
                    // 开始查询对应level的列表集合
                    List<DfpCustomPromo> list = creativesByLevel.get(bean.getRank());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    if (!list.contains(bean)) {
                        list.add(bean);
                    }
                    creativesByLevel.put(bean.getRank(), list);
                    // 保存到缓存列表
                    if (cachedCreatives == null){
                        cachedCreatives = new ArrayList<>();
                    }
                    // Keyed by content hash, so a creative seen again replaces its earlier entry
                    // in place.
                    upsertCreative(cachedCreatives, bean);
                }
                // 更新本地缓存数据，24小时更新一次
                saveLastUpdateTime();
                // Runs only if the whole array parsed; an exception part way leaves the map partly
                // filled and neither the time nor the list saved.
                saveCache();
            }catch (Exception e){
                TLog.e(logTag, e.getMessage());
            }
        }else {
            // Within the 24-hour window: list1 holds the stored creatives and list2 the fresh
            // ones, and the two are compared by content hash.
            if (!TextUtils.isEmpty(cacheJson)){
                TLog.i(logTag, "数据在24小时有效期内，开始相关处理逻辑---->>>");
                List<DfpCustomPromo> list1 = new ArrayList<>();
                List<DfpCustomPromo> list2 = new ArrayList<>();

                CachedCreativeData ccd = null;
                try{
                    if (cachedCreatives == null){
                        cachedCreatives = new ArrayList<>();
                    }
                    ensureGson();
                    // A parse failure is only logged, leaving list1 empty.
                    ccd = gson.fromJson(cacheJson, CachedCreativeData.class);
                    if (ccd != null){
                        list1.addAll(ccd.cachedDfpCustomPromoList);
                    }
                }catch (Exception e){
                    TLog.e(logTag, e.getMessage());
                }
                try{
                    JsonParser parser = new JsonParser();
                    JsonArray jsonArray = parser.parse(jsonValue).getAsJsonArray();
                    Gson gson = new Gson();
                    // Keeps the fresh creatives deduplicated before they are compared with the
                    // stored ones.
                    List<DfpCustomPromo> temp = new ArrayList<>();
                    for (JsonElement json : jsonArray) {
                        DfpCustomPromo bean = gson.fromJson(json, DfpCustomPromo.class);
                        TLog.d(logTag, "bean's Raw data : \n" + bean.toString());
                        if (isOwnPackage(bean.getStoreId())) {
                            continue;
                        }
                        // Check App Installed
                        bean.setAppInstalled(
                                InternalInterfaceManager
                                        .getInstance()
                                        .checkAppInstalled(bean.getStoreId()));
                        TLog.i(logTag, "After local check, bean's data : \n" + bean.toString());
                        if (!temp.contains(bean)){
                            temp.add(bean);
                        }
                    }
                    list2.addAll(temp);
                }catch(Exception e){
                    TLog.e(logTag, e.getMessage());
                }
                // 该哈希值为组合字使用的哈希哈希
                List<String> list1Keys = getCreativeKeys(list1);
                List<String> list2Keys = getCreativeKeys(list2);
                String mixed1 = computeMixedKey(list1Keys);
                TLog.i(logTag, "oldMixedKey:" + mixed1);
                String mixed2 = computeMixedKey(list2Keys);
                TLog.i(logTag, "newMixedKey:" + mixed2);
                // The merge only runs when both mixed keys are non-empty.
                if (!TextUtils.isEmpty(mixed1)
                        && !TextUtils.isEmpty(mixed2)){
                    boolean needToSaveToNewCache = false;
                    // Different mixed keys mean a different set or order of creatives, so the
                    // stored list is rebuilt and saved again.
                    if (!mixed1.equals(mixed2)){
                        // Keys present in both the stored and fresh lists, in stored order; keys
                        // only in the stored list are dropped.
                        List<String> list3InvolvedKeys = intersectKeys(list1Keys, list2Keys);
                        // 先保留新旧共有的，再追加新增的
                        List<String> list3Keys = mergeKeyLists(list3InvolvedKeys, list2Keys);
                        if (list3Keys != null && !list3Keys.isEmpty()){
                            for (String keyItem : list3Keys) {
                                // The stored copy wins for shared keys, so flags persisted in it,
                                // such as installed state, survive the refresh.
                                DfpCustomPromo dfpCustomPromo = findByKey(list1, keyItem);
                                if (null == dfpCustomPromo){
                                    dfpCustomPromo = findByKey(list2, keyItem);
                                }
                                // 保存，既可能存在于list1，也可能存在于list2
                                if (dfpCustomPromo != null){
                                    cachedCreatives.add(dfpCustomPromo);
                                }
                            }
                        }
                        // The timestamp is not touched here, so the 24-hour window still counts
                        // from the last full refresh.
                        needToSaveToNewCache = true;
                    }
                    if (!needToSaveToNewCache){
                        // 没有要remove或者add的对象，使用旧的，以保证现有的广告不会改变
                        cachedCreatives.addAll(list1);
                    }
                    // Whichever list was chosen, the rank map is built from cachedCreatives so
                    // that both picks see the same creatives that were persisted.
                    for (int i = 0; i < cachedCreatives.size(); i++) {
                        DfpCustomPromo bean = cachedCreatives.get(i);
                        if (bean != null){
                            List<DfpCustomPromo> list = creativesByLevel.get(bean.getRank());
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            if (!list.contains(bean)) {
                              list.add(bean);
                            }
                            creativesByLevel.put(bean.getRank(), list);
                        }
                    }
                    // The stored JSON is rewritten only when the set of creatives changed.
                    if (needToSaveToNewCache){
                        TLog.i(logTag, "To Update CacheJson");
                        saveCache();
                    }
                }
            }
        }
        TLog.i(logTag, "mDfpCustomPromoMap size = " + creativesByLevel.size());

        // Every path ends here, so sortedLevels matches the current map keys before any pick.
        sortLevels();
    }

    /**
     * Ignores null and listeners already registered.
     */
    public void addListener(CreativeListener listener) {
        if (listener != null && !listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Inserts or replaces by content hash and persists at once; setCreative behaves the same way.
     */
    public void addCreative(DfpCustomPromo creative) {
        upsertCreative(cachedCreatives, creative);
        // Save
        saveCache();

    }

    public void setCreative(DfpCustomPromo creative) {
        upsertCreative(cachedCreatives, creative);
        saveCache();
    }

    // 按内容哈希替换已有项，不存在则追加
    private void upsertCreative(ArrayList<DfpCustomPromo> list, DfpCustomPromo creative) {
        // Only the first entry with a matching hash is replaced, and it keeps its position, so the
        // persisted order stays stable.
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getContentHash().equals(creative.getContentHash())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            list.set(index, creative);
        } else {
            list.add(creative);
        }
    }

    /**
     * Returns a random showable creative of nextLevel, leaving out any whose store id is in
     * cannotContains; if none is found it recurses to the next present rank and returns null once
     * it passes the highest one.
     */
    public DfpCustomPromo pickCreative(int nextLevel, String...  cannotContains){
        if (creativesByLevel == null){
            return null;
        }
        // This absent-rank check is what ends the recursion after the highest rank.
        if (!creativesByLevel.containsKey(nextLevel)) { // 该级别不存在，直接return
            return null;
        }
        TLog.i(logTag, "===>>>Pick Available DfpCustomPromo in level:" + nextLevel);
        DfpCustomPromo pdb;
        List<DfpCustomPromo> temp = creativesByLevel.get(nextLevel);
        if (null != temp){
            List<DfpCustomPromo> tempList = new ArrayList<>();
            for (int i = 0; i < temp.size(); i++) {
                pdb = temp.get(i);
                if (pdb != null) {
                    boolean isCanShow = true;
                    // The varargs array is never null when called with no extras, so this check
                    // always runs and an empty array excludes nothing.
                    if (null != cannotContains) {
                        List<String> excludes = Arrays.asList(cannotContains);
                        isCanShow = !excludes.contains(pdb.getStoreId());
                    }
                    // The creative's own canShow must also hold, on top of the exclusion list.
                    isCanShow = isCanShow && pdb.canShow();
                    if (isCanShow) {
                        tempList.add(pdb);
                    }
                }
            }
            if (!tempList.isEmpty()){
                // 随机取一个值，不遍历列表
                int index = new Random().nextInt(tempList.size());
                // Any showable creative in the rank may be chosen, so repeated calls can return
                // different ones.
                pdb = tempList.get(index);
                if (pdb != null){
                    TLog.i(logTag, "     ===>>>Picked [SUCCESSFULLY] in level: " + nextLevel
                            + ". Available DfpCustomPromo:\n" + pdb.toString());
                    return pdb;
                }
            }else {
                TLog.e(logTag, "     ===>>>Picked [FAILED] in level: " + nextLevel);
            }
        }
        // 指定 index 没有找到，递归递增级别
        int loopIndex = nextLevel + 1;
        // Fallback to the next rank, e.g. ranks [1, 3, 7]: failing at 1 gives 2, which is absent,
        // so the scan below jumps to 3.
        TLog.i(logTag, "递归开始,index = " + loopIndex);
        if (sortedLevels != null && !sortedLevels.isEmpty()){
            ConcurrentHashMap<Integer, Integer> levelMap = new ConcurrentHashMap<>();
            for (Integer i : sortedLevels) {
                levelMap.put(i, i);
            }
            // Rebuilt on each call as a lookup of present ranks.
            Integer inLevelValue = levelMap.get(loopIndex);
            // Highest rank; if loopIndex is above it the scan does nothing and the recursive call
            // returns null because the rank is absent, e.g. failing at 7 gives 8.
            int maxIndex = sortedLevels.get(sortedLevels.size() - 1);
            if (inLevelValue == null){
                // Scans upward for the first present rank at or above loopIndex, e.g. 4 through 7
                // finds 7 when 4 to 6 are absent.
                for (int i = loopIndex; i <= maxIndex; i++) {
                    inLevelValue = levelMap.get(i);
                    if (inLevelValue != null && loopIndex != inLevelValue){
                        loopIndex = inLevelValue;
                        TLog.i(logTag, "递归index递增没有找到，直接跳到下一个index = " + loopIndex);
                        break;
                    }
                }
            }
        }
        // Recursion depth is at most the number of present ranks above the start, since each step
        // moves to a strictly higher rank.
        return pickCreative(loopIndex, cannotContains);
    }

    /**
     * Walks every rank from lowest to highest and returns a random showable creative from the
     * first rank that has one, or null when no rank does.
     */
    public DfpCustomPromo pickAvailableCreative(){
        if (creativesByLevel == null){
            return null;
        }
        // 按广告级别从低到高查找
        List<Integer> levels = new ArrayList<>(creativesByLevel.keySet());
        // Sorts a fresh copy of the keys rather than reading sortedLevels, so it does not depend
        // on sortLevels having run.
        Collections.sort(levels, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return (lhs > rhs) ? 1 : -1;
            }
        });
        for (int i = 0; i < levels.size(); i++) {
            int level = levels.get(i);
            List<DfpCustomPromo> temp = creativesByLevel.get(level);
            if (null != temp){
                List<DfpCustomPromo> tempList = new ArrayList<>();
                boolean failed = true;
                for (int j = 0; j < temp.size(); j++) {
                    DfpCustomPromo pdb = temp.get(j);
                    if (pdb != null && pdb.canShow()){
                        failed = false;
                        tempList.add(pdb);
                    }
                }
                if (!failed && !tempList.isEmpty()){
                    // 随机取一个值，不遍历列表
                    int index = new Random().nextInt(tempList.size());
                    DfpCustomPromo pdb = tempList.get(index);
                    if (pdb != null){
                        TLog.i(logTag, "     ===>>>Picked [SUCCESSFULLY] in level: " + level
                                + ". Available DfpCustomPromo:\n" + pdb.toString());
                        return pdb;
                    }
                }else {
                    TLog.e(logTag, "     ===>>>Picked [FAILED] in level: " + level);
                }
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Creative Comparator">
    private String computeMixedKey(List<String> list){
        // Joins the content hashes in list order and returns their MD5, so the same hashes in
        // another order give a different key.
        StringBuilder contentKey = new StringBuilder();
        if (list != null){
            for (String keyItem : list) {
                contentKey.append(keyItem);
            }
        }
        return MD5Util.encodeByMD5(contentKey.toString());
    }

    /**
     * Content hash of each creative, first occurrence only, in list order; null or empty input
     * gives an empty list.
     */
    private List<String> getCreativeKeys(List<DfpCustomPromo> list){
        List<String> result = new ArrayList<>();
        if (list == null || list.isEmpty()){
            return result;
        }
        for (int index = 0; index < list.size(); index++){
            DfpCustomPromo o = list.get(index);
            String key = o.getContentHash();
            if (!result.contains(key)){
                result.add(key);
            }
        }
        return result;
    }

    /**
     * 取list1和list2的交集
     *
     * @param list1 集合1
     * @param list2 集合2
     * @return 交集
     */
    public List<String> intersectKeys(List<String> list1, List<String> list2){
        // Keeps list1's order, e.g. [a, b, x] with [b, c, a] gives [a, b]; neither argument is
        // modified.
        List<String> result = new ArrayList<>();
        result.addAll(list1);
        ArrayList<String> list2Keys = new ArrayList<>();
        list2Keys.addAll(list2);
        result.retainAll(list2Keys);
        return result;
    }

    /**
     * 合并两个列表（去除重复项）
     * @param list1 列表1
     * @param list2 列表2
     * @return 合并列表
     */
    public List<String> mergeKeyLists(List<String> list1, List<String> list2){
        // list1 stays first and unchanged, followed by the items of list2 not already in list1,
        // e.g. [a, b] and [b, c] give [a, b, c].
        List<String> result = new ArrayList<>();
        result.addAll(list1);
        ArrayList<String> list2Keys = new ArrayList<>();
        list2Keys.addAll(list2);
        list2Keys.removeAll(result);
        result.addAll(list2Keys);
        return result;
    }

    /**
     * First creative whose content hash equals key, or null when none matches or the list is null
     * or empty.
     */
    private DfpCustomPromo findByKey(List<DfpCustomPromo> list, String key){
        DfpCustomPromo targetItem = null;
        if (list != null && !list.isEmpty()){
            for (DfpCustomPromo promo : list) {
                String targetKey = promo.getContentHash();
                if (targetKey.equals(key)){
                    targetItem = promo;
                    break;
                }
            }
        }
        return targetItem;
    }
    //</editor-fold>

    //<editor-fold desc="Iterator">
    public void checkInstalledApps(){
        // Re-checks installed state for every grouped creative with a store id, but only records a
        // change from not installed to installed.
        if (creativesByLevel == null || creativesByLevel.isEmpty()){
            return;
        }
        for (Integer level : creativesByLevel.keySet()){
            List<DfpCustomPromo> singles = creativesByLevel.get(level);
            if (singles != null && !singles.isEmpty()){
                for (DfpCustomPromo single : singles) {
                    String packageName = single.getStoreId();
                    if (!TextUtils.isEmpty(packageName)){
                        boolean isInstalled = InternalInterfaceManager.getInstance().checkAppInstalled(packageName);
                        // Creatives already marked installed are skipped, so a later uninstall is
                        // not picked up here.
                        if (!single.isAppInstalled()) {
                            single.setAppInstalled(isInstalled);
                            // A newly installed app is persisted through addCreative and reported
                            // to PromoAdCreativeManager under this cache key.
                            if (isInstalled){
                                // 更新&保存 CachedCreative
                                addCreative(single);
                                // 通知外部更新
                                PromoAdCreativeManager.getInstance().notifyCreativeUpdated(cacheKey);
                            }
                        }
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="File Management">
    private boolean isOwnPackage(String packageName){
        // True only when the store id equals this app's package name; a missing context or empty
        // id gives false.
        Context context = CustomActivityManager
                .getInstance().getApplicationContext();
        if (context != null && !TextUtils.isEmpty(packageName)){
            String localPackageName = context.getApplicationInfo().packageName;
            return packageName.equals(localPackageName);
        }
        return false;
    }

    /**
     * Reports whether a single file is present and usable after a download attempt.
     */
    private interface ResultCallback{
        void onResult(boolean success);
    }

    public DfpCustomPromo getCurrentCreative() {
        return currentCreative;
    }

    /**
     * If the assets are already loaded, listeners are told at once; otherwise the files needed for
     * the creative type are downloaded and onDownloadResult handles the outcome.
     */
    public void downloadCurrentCreative() {
        if (currentCreative == null) {
            return;
        }

        String creativeText = currentCreative.getType() + ": Level-"
                + currentCreative.getRank() + ":"
                + currentCreative.getStoreId() + "[" + currentCreative.getUuid() + "]";
        if (currentCreative.isAssetsLoaded()) {
            TLog.i(logTag, creativeText + " 广告资源已经下载。");

            for (CreativeListener listener : listeners) {
                if (null != listener) {
                    listener.onCreativeLoaded(currentCreative);
                }
            }
        }else {
            // 不能再重试时，切换到下一个可用广告
            if (!currentCreative.canRetryDownload()){
                // Once retries are used up, updateCurrentCreative picks another creative, which
                // starts its own download.
                TLog.e(logTag, creativeText + " 广告资源下载重试次数已经超过3次。return");
                updateCurrentCreative();
                return;
            }

            // Banner 类型只下载 GIF 资源
            if (DfpCustomPromo.TYPE_BANNER.equals(currentCreative.getType())) {
                // Banner downloads run on the shared thread pool and need only the GIF.
                InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String gifUrl = currentCreative.getGifDownloadUrl();
                        downloadFile(gifUrl, new ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                onDownloadResult(!success);
                            }
                        });
                    }
                });
            } else if (DfpCustomPromo.TYPE_BANNER2.equals(currentCreative.getType())) {
                // This type starts its downloads on the calling thread, first the icon and then
                // the GIF.
                final String iconUrl = currentCreative.getIconDownloadUrl();
                final String gifUrl = currentCreative.getGifDownloadUrl();
                downloadFile(iconUrl, new ResultCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        downloadFile(gifUrl, new ResultCallback() {
                            @Override
                            public void onResult(boolean success1) {
                                // The creative counts as failed only when both downloads fail; one
                                // good file is enough to mark it loaded.
                                onDownloadResult(!success && !success1);
                            }
                        });
                    }
                });
            } else {
                // Every other type downloads the image and then the video on the thread pool, and
                // fails only when both downloads fail.
                InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String videoUrl = currentCreative.getVideoDownloadUrl();
                        final String imgUrl = currentCreative.getImageDownloadUrl();
                        downloadFile(imgUrl, new ResultCallback() {
                            @Override
                            public void onResult(final boolean success) {
                                downloadFile(videoUrl, new ResultCallback() {
                                    @Override
                                    public void onResult(boolean success1) {
                                        onDownloadResult(!success && !success1);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Failure raises the creative's failure count and posts a retry; success marks the assets
     * loaded and tells the listeners.
     */
    private void onDownloadResult(boolean failed) {
        if (currentCreative != null) {
            String creativeText = currentCreative.getType() + ": Level-"
                    + currentCreative.getRank() + ":"
                    + currentCreative.getStoreId() + "[" + currentCreative.getUuid() + "]";
            if (failed) {
                // The count drives canRetryDownload, which eventually makes
                // downloadCurrentCreative switch creatives instead of retrying.
                currentCreative.incrementDownloadFailed();
                currentCreative.setAssetsLoaded(false);
                // With no handler, after release, a failure is only counted and no retry follows.
                if (null != mainHandler){
                    Message msg = mainHandler.obtainMessage();
                    msg.what = 1000;
                    mainHandler.sendMessage(msg);
                }
                TLog.i(logTag, creativeText + " 广告资源下载失败，重试:"
                        + currentCreative.getDownloadFailedCount());
            } else {
                // Failure count at the time of success, so 0 means the first attempt worked.
                int index = currentCreative.getDownloadFailedCount();
                String succInfo = creativeText
                        + (index == 0 ? " --->>广告资源在第1次请求下载成功。" : (
                        " --->>广告资源在第" + index + "次重试请求下载成功。"));

                TLog.i(logTag, succInfo);

                currentCreative.setAssetsLoaded(true);

                if (currentCreative != null) {
                    for (CreativeListener listener : listeners) {
                        if (null != listener) {
                            listener.onCreativeLoaded(currentCreative);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 for png, jpg or jpeg, 2 for mp4, 3 for gif and -1 otherwise, comparing the
     * extension with its dot and ignoring case.
     */
    private int getMediaType(String url){
        int mediaType = -1;
        if (TextUtils.isEmpty(url)){
            return mediaType;
        }
        String fileName = AppUtils.getFileExtFromUrl(url);
        if (TextUtils.isEmpty(fileName)){
            return mediaType;
        }
        if (".mp4".equals(fileName.toLowerCase())){
            mediaType = 2;
        } else if (".png".equals(fileName.toLowerCase())
                || ".jpg".equals(fileName.toLowerCase())
                || ".jpeg".equals(fileName.toLowerCase())){
            mediaType = 1;
        } else if (".gif".equals(fileName.toLowerCase())){
            mediaType = 3;
        }
        return mediaType;
    }

    /**
     * Synchronized on this cache, so the file checks and download starts of concurrent calls do
     * not overlap; the callback may run later from the downloader.
     */
    private synchronized void downloadFile(
            final String url, final ResultCallback callback) {
        Context context = CustomActivityManager.
                getInstance().getApplicationContext();
        // Without an application context there is no files directory, so the download fails at
        // once.
        if (context == null){
            if (callback != null){
                callback.onResult(false);
            }
            return;
        }
        String pathString = context.getFilesDir().getAbsolutePath();
        if (!TextUtils.isEmpty(url)){
            /**
             * May be specialCharacters used in filePath
             * Rename to [a-zA-Z0-9_/-] + extension
             */
            String extension = AppUtils.getFileExtFromUrl(url);
            // Files are named by the MD5 of the URL plus its extension in the app files directory,
            // so each URL maps to exactly one local file.
            final String fileName = MD5Util.encodeByMD5(url);
            final String filePath = pathString + File.separator + (fileName + extension);
            File file = new File(filePath);
            // A zero-length file is deleted so it is fetched again rather than being taken as a
            // finished download.
            if (file.exists() && file.length() == 0){
                Log.e(logTag, "File is empty, deleted");
                file.delete();
            }
            final String displayName = AppUtils.getFileNameFromUrl(url);
            final int mediaType = getMediaType(url);
            // An existing non-empty file counts as downloaded and skips the network, which is why
            // invalid images are rejected after download.
            if (!file.exists()) {
                TLog.d(logTag, "File downloading,url:" + url);
                final long mDownloadStartTime = System.currentTimeMillis();
                // The start call returns before the download finishes; the listener below reports
                // the outcome.
                PRDownloader.download(url, pathString, fileName + extension)
                        .build()
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                switch (mediaType){
                                    case 1:
                                        // 保证图片能被解析，不然也是下载失败
                                        if (!Utils.isValidBitmap(filePath)){
                                            // An image that cannot be decoded as a bitmap counts
                                            // as a failed download and sends no success event.
                                            if (callback != null){
                                                callback.onResult(false);
                                            }
                                            return;
                                        }
                                        Bundle bundle1 = new Bundle();
                                        bundle1.putString("ads_id", adId);
                                        bundle1.putString("name", displayName);
                                        // Image and GIF times are reported as fractional seconds,
                                        // e.g. 2500 ms becomes "2.5".
                                        long mDownloadTime1 = System.currentTimeMillis() - mDownloadStartTime;
                                        bundle1.putString("download_time", mDownloadTime1/1000f + "");
                                        AdsEventReporter.sendEventToFirebase("new_interstitial_download_success", bundle1);
                                        break;
                                    case 2:
                                        Bundle bundle2 = new Bundle();
                                        bundle2.putString("ads_id", adId);
                                        bundle2.putString("video_name", displayName);
                                        // Video time is the difference of whole-second timestamps,
                                        // so 2500 ms can be reported as 2 or 3.
                                        long mDownloadTime2 = (System.currentTimeMillis() / 1000) - (mDownloadStartTime / 1000);
                                        bundle2.putString("download_time", mDownloadTime2 + "");
                                        AdsEventReporter.sendEventToFirebase("new_video_download_success", bundle2);
                                        break;
                                    case 3:
                                        Bundle bundle3 = new Bundle();
                                        bundle3.putString("ads_id", adId);
                                        bundle3.putString("name", displayName);
                                        long mDownloadTime3 = System.currentTimeMillis() - mDownloadStartTime;
                                        bundle3.putString("download_time", mDownloadTime3/1000f + "");
                                        AdsEventReporter.sendEventToFirebase("banner_download_success", bundle3);
                                        break;
                                    default:
                                        break;
                                }
                                TLog.d(logTag, "file is downloaded,url:" + url);
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                // Downloader errors only report failure; retrying is left to
                                // onDownloadResult.
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        });

                // Start events are sent after the download has been queued and only for recognized
                // media types.
                switch (mediaType){
                    case 1:
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("ads_id", adId);
                        bundle1.putString("name", displayName);
                        AdsEventReporter.sendEventToFirebase("new_interstitial_download_start", bundle1);
                        break;
                    case 2:
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("ads_id", adId);
                        bundle2.putString("video_name", displayName);
                        AdsEventReporter.sendEventToFirebase("new_video_download_start", bundle2);
                        break;
                    case 3:
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("ads_id", adId);
                        bundle3.putString("name", displayName);
                        AdsEventReporter.sendEventToFirebase("banner_download_start", bundle3);
                        break;
                    default:
                        break;
                }

            }else {
                // The file is already on disk, so success is reported at once without sending any
                // events.
                if (callback != null){
                    callback.onResult(true);
                }
            }
        }else if (callback != null){
            // An empty URL counts as a failed download.
            callback.onResult(false);
        }
    }
    //</editor-fold>
}
