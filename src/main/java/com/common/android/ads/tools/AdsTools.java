/*
 * Gathers static helpers used by the ad code: screen checks that choose banner and rect sizes,
 * reads of the app's manifest meta-data (test flag, store code), and opening a store page through
 * the store app picked by that code. It also keeps three lazily created static lists: contexts
 * registered for banners, contexts registered for rects, and activity class names. Promo data
 * flows from a JSON array into a rank-keyed map via generateDfpCustomPromoInfosFromJson.
 * updateDfpCustomPromoInfos swaps entries in that map in place, and the pick methods and
 * getNextRank read it with the lowest rank first.
 */
package com.common.android.ads.tools;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.PlatformCode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import me.drakeet.support.toast.ToastCompat;

public class AdsTools {
    public static final String SDK_VESION = "test-ads_sdk-android-lib-v1.1.8.4";
    private static final String TAG = "AdsTools";
    /**
     * Contexts registered for banners, compared by equals; stays null until the first registration
     * and never holds a context twice.
     */
    private static List<Context> contextForBannerList;
    /**
     * Same rules as contextForBannerList, for rect ads.
     */
    private static List<Context> contextForRectList;
    /**
     * Class names from addActivitiesPkgs; null until the first add, and never holds a name twice.
     */
    private static List<String> activitiesPkg;


    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static void saveTestAdsInfo(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TestAds", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getTestAdsInfo(Context context, String key) {
        return context.getSharedPreferences("TestAds", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Both conversions use the system display density rather than a context's resources, so the
     * result can differ from one based on a context's own metrics.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Returns {728, 90} when the screen is at least 728 dp wide, otherwise {320, 50}, as a fresh
     * array on each call. Example: 1536 px wide at density 2.0 gives 768 dp, so 728x90.
     */
    public static int[] getAdjustBannerSize4Tablet(Context context) {
        int[] result;
        int[] adSize = {320, 50};
        int[] tabletSize = {728, 90};

        float dpWidth = AdsTools.convertPixelsToDp(context.getResources().getDisplayMetrics().widthPixels);
        Log.d(TAG, "dp = " + dpWidth);
        if (dpWidth >= 728)
            result = tabletSize;
        else
            result = adSize;

        return result;
    }

    /**
     * True only when the width in dp is strictly greater than 300 per rect: with two rects, 601 dp
     * fits but exactly 600 dp does not.
     */
    public static boolean isDeviceFit4MultipleRects(Context context, int numberOfRects) {
        float dpWidth = AdsTools.convertPixelsToDp(context.getResources().getDisplayMetrics().widthPixels);
        Log.d(TAG, "dp = " + dpWidth);
        if (dpWidth > numberOfRects * 300)
            return true;
        else
            return false;
    }

    /**
     * Reads the boolean meta-data key TestAds; returns false when it is absent, there is no
     * meta-data bundle, or the package lookup fails.
     */
    public static boolean isTestAds(Context context) {
        boolean result = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            result = bundle != null && bundle.getBoolean("TestAds");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * @param context
     * @return PlatformCode
     */
    public static int getStoreCode(Context context) {
        // 32 is the fallback when there is no meta-data bundle, no PlatformCode entry, or the
        // lookup fails, which sends openAppStore down the Google Play path.
        int result = 32;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                result = bundle.getInt("PlatformCode", result);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The resume-ignore flag is set only after the store activity starts; a missing handler shows
     * a toast instead.
     */
    private static void openAmazonAppStore(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (ActivityNotFoundException e) {
            ToastCompat.makeText(context, "Amazon App Store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves every activity that can view the URL and launches only the one from
     * com.android.vending, as an explicit component in a new task with clear-top; any other
     * handler is ignored.
     */
    private static void openGooglePlay(Context context, String url) {
        boolean isInstalled = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                try {
                    context.startActivity(intent);
                    isInstalled = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed launch ends the search too, leaving isInstalled false so the toast
                    // below appears.
                    break;
                }
            }
        }
        if (!isInstalled) {
            ToastCompat.makeText(context, "Google Play store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
        // Unlike the Amazon path, the flag is set even when no store was launched.
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
    }

    public static void openAppStore(Context context, String appUrl) {
        if (TextUtils.isEmpty(appUrl) || context == null) return;

        // Routes by the store code: 32 to Google Play, 33 to the Amazon store, any other code to
        // the store package named by PlatformCode.getAppStorePkgName.
        int storeId = getStoreCode(context);
        if (storeId == 32) {
            openGooglePlay(context, appUrl);
        } else if (storeId == 33) {
            openAmazonAppStore(context, appUrl);
        } else {
            String stockPkgName = PlatformCode.getAppStorePkgName(context);
            if (storeId == 45) {
                // For code 45 the name holds alternatives separated by '|': the first is used if
                // installed, otherwise the second, which launchAppDetail then checks again.
                String[] pkgNames = stockPkgName.split("\\|");
                if (isAvilible(context, pkgNames[0])) {
                    stockPkgName = pkgNames[0];
                } else {
                    stockPkgName = pkgNames[1];
                }
            }
            launchAppDetail(context, appUrl, stockPkgName);
        }
    }

    /**
     * Matches the exact package name against all installed packages; a null or empty package list
     * gives false.
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Opens the URI in the given market app; when that package is not installed it posts a toast
     * to the UI thread and returns, and any exception during launch is caught and only printed.
     */
    public static void launchAppDetail(final Context mContext, String uri, final String marketPkg) {
        try {
            if (TextUtils.isEmpty(uri))
                return;
            if (!isAvilible(mContext, marketPkg)) {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(mContext, marketPkg + " is not installed!", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            Uri marketUri = Uri.parse(uri);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            if (!TextUtils.isEmpty(marketPkg)) {
                marketIntent.setPackage(marketPkg);
            }
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(marketIntent);
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for the LARGE and XLARGE screen-size classes; NORMAL, SMALL and undefined sizes give
     * false.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Removing a context that was never registered, or null, does nothing.
     */
    public static void unRegisterContextForBanner(Context context) {
        if (context != null && contextForBannerList != null && contextForBannerList.contains(context)) {
            Log.d(TAG, "-- => unRegisterContextForBanner,context = " + context);
            contextForBannerList.remove(context);
        }
    }

    /**
     * Creates the list on first use and skips a context already present, so repeated registration
     * keeps one entry.
     */
    public static void registerContextForBanner(Context context) {
        if (context != null) {
            if (contextForBannerList == null)
                contextForBannerList = new ArrayList<>();
            if (!contextForBannerList.contains(context)) {
                Log.d(TAG, "++ => registerContextForBanner,context = " + context);
                contextForBannerList.add(context);
            }
        }
    }

    /**
     * False for null or when nothing has been registered yet.
     */
    public static boolean isContextRegisteredForBanner(Context context) {
        return contextForBannerList != null && context != null && contextForBannerList.contains(context);
    }

    /**
     * Rect registration mirrors the banner methods above, using its own list.
     */
    public static void unRegisterContextForRect(Context context) {
        if (context != null && contextForRectList != null && contextForRectList.contains(context)) {
            Log.d(TAG, "-- => unRegisterContextForRect,context = " + context);
            contextForRectList.remove(context);
        }
    }

    public static void registerContextForRect(Context context) {
        if (context != null) {
            if (contextForRectList == null)
                contextForRectList = new ArrayList<>();
            if (!contextForRectList.contains(context)) {
                Log.d(TAG, "++ => registerContextForRect,context = " + context);
                contextForRectList.add(context);
            }
        }
    }

    public static boolean isContextRegisteredForRect(Context context) {
        return contextForRectList != null && context != null && contextForRectList.contains(context);
    }

    /**
     * Returns the meta-data value for key as a string, whatever its stored type (an int entry 5
     * becomes "5"); returns null if the key is absent or the package lookup fails.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object v = ai.metaData.get(key);
            if (v != null) {
                return v.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * False for a null context; otherwise true only when there is an active network that reports
     * itself available.
     */
    public static boolean isNetworkAvailable(Context applicationContext) {
        if (null == applicationContext) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Returns a new map from rank to promos; null or empty text gives an empty map.
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String jsonText) {
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> ranks = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(jsonText)) {
            return ranks;
        }
        JsonParser parser = new JsonParser();
        // The text must be a JSON array; other JSON or malformed text makes Gson throw, and the
        // exception reaches the caller.
        JsonArray array = parser.parse(jsonText).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement obj : array) {
            DfpCustomPromo dfpCustomPromo = gson.fromJson(obj, DfpCustomPromo.class);
            // Installed state is computed once per promo here from its store id, before the promo
            // is grouped by rank.
            dfpCustomPromo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getStoreId()));
            List<DfpCustomPromo> list = ranks.get(dfpCustomPromo.getRank());
            if (list == null)
                list = new ArrayList<>();
            // Duplicates by DfpCustomPromo.equals within one rank are dropped; the put below
            // stores a newly created list and only rewrites the same list for an existing rank.
            if (!list.contains(dfpCustomPromo))
                list.add(dfpCustomPromo);
            ranks.put(dfpCustomPromo.getRank(), list);
        }
        return ranks;
    }

    /**
     * Replaces the first promo in the same rank bucket whose store id equals the given one; if the
     * rank or store id is not present, nothing is added. A null map or promo is ignored.
     */
    public static void updateDfpCustomPromoInfos(ConcurrentHashMap<Integer, List<DfpCustomPromo>> ranks, DfpCustomPromo dfpCustomPromo) {
        if (ranks == null || dfpCustomPromo == null)
            return;
        List<DfpCustomPromo> list = ranks.get(dfpCustomPromo.getRank());
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DfpCustomPromo p = list.get(i);
                if (p.getStoreId().equals(dfpCustomPromo.getStoreId())) {
                    list.set(i, dfpCustomPromo);
                    break;
                }
            }
        }
    }

    /**
     * Walks ranks from lowest to highest and, in the first rank holding any promo whose canShow is
     * true, returns one of those chosen uniformly at random. Example: {1:[A hidden], 3:[B, C
     * showable]} skips rank 1 and returns B or C with equal chance. Returns null when no promo can
     * show.
     */
    public static DfpCustomPromo pickAvailableDfpCustomPromo(ConcurrentHashMap<Integer, List<DfpCustomPromo>> ranks) {
        DfpCustomPromo result = null;
        if (ranks == null) return result;
        List<Integer> keys = new ArrayList<>(ranks.keySet());
        // 对分数进行排序
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Ascending order, so lower ranks are tried first.
                return lhs > rhs ? 1 : -1;
            }
        });
        int index = 0;
        while (index < keys.size()) {
            int rank = keys.get(index);
            List<DfpCustomPromo> list = ranks.get(rank);
            if (list != null) {
                List<DfpCustomPromo> listForPick = new ArrayList<>();
                // Stays true while no showable promo has been found in this rank.
                boolean isShowed = true;
                for (int i = 0; i < list.size(); i++) {
                    DfpCustomPromo p = list.get(i);
                    if (p != null && p.canShow()) {
                        listForPick.add(p);
                        isShowed = false;
                    }
                }
                if (!isShowed) {
                    // listForPick is non-empty here, so nextInt gets a positive bound.
                    result = listForPick.get(new Random().nextInt(listForPick.size()));
                    break;
                }
            }
            index++;
        }
        return result;
    }

    /**
     * Same selection as pickAvailableDfpCustomPromo but limited to one rank; returns null if that
     * rank is absent or has no showable promo.
     */
    public static DfpCustomPromo pickAvailableDfpCustomPromoByRank(ConcurrentHashMap<Integer, List<DfpCustomPromo>> ranks, int rank) {
        DfpCustomPromo result = null;
        if (ranks == null) return result;
        List<DfpCustomPromo> list = ranks.get(rank);
        if (list != null) {
            List<DfpCustomPromo> listForPick = new ArrayList<>();
            boolean isShowed = true;
            for (int i = 0; i < list.size(); i++) {
                DfpCustomPromo p = list.get(i);
                if (p != null && p.canShow()) {
                    listForPick.add(p);
                    isShowed = false;
                }
            }
            if (!isShowed) {
                result = listForPick.get(new Random().nextInt(listForPick.size()));
            }
        }
        return result;
    }

    /**
     * Returns the smallest key strictly greater than rank, or -1 if there is none. Example: keys
     * {1, 3, 5} with rank 3 give 5; with rank 5 give -1.
     */
    public static int getNextRank(ConcurrentHashMap<Integer, List<DfpCustomPromo>> ranks, int rank) {
        int result = -1;
        List<Integer> keys = new ArrayList<>(ranks.keySet());
        // 对分数进行排序
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1;
            }
        });
        for (int i = 0; i < keys.size(); i++) {
            int k = keys.get(i);
            if (k > rank) {
                result = k;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the shared list itself, or null if no class name was ever added.
     */
    public static List<String> getActivitiesPkg() {
        return activitiesPkg;
    }

    /**
     * Null names are ignored and a name already present is not added again.
     */
    public static void addActivitiesPkgs(String clazz) {
        if (clazz != null) {
            if (activitiesPkg == null)
                activitiesPkg = new ArrayList<>();
            if (!activitiesPkg.contains(clazz))
                activitiesPkg.add(clazz);
        }
    }

    public static String getVersion() {
        String result = "";
        return result;
    }
}
