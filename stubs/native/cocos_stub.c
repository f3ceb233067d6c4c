/*
 * Stand-in for the Cocos2d-x engine's native side (libcocos_stub.so).
 * Each native method that the SDK's Java classes declare hands its name and arguments to
 * org.cocos2dx.stub.NativeCalls.record(String, Object[]), which records them. Built by `mvn` with gcc.
 */
#include <jni.h>
#include <stdarg.h>

static jobject box_int(JNIEnv *env, jint value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static jobject box_bool(JNIEnv *env, jboolean value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(Z)Ljava/lang/Boolean;"), value);
}

/* record(env, "Class.method", n, arg1, ..., argn): the arguments are Java objects */
static void record(JNIEnv *env, const char *name, int n, ...) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, n, object, NULL);
    va_list list;
    va_start(list, n);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(list, jobject));
    }
    va_end(list);
    jclass calls = (*env)->FindClass(env, "org/cocos2dx/stub/NativeCalls");
    jmethodID m = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, calls, m, (*env)->NewStringUTF(env, name), args);
}

#define NATIVE(cls, method) JNIEXPORT void JNICALL Java_com_common_android_##cls##_##method
#define NO_ARGS(cls, name, method) \
    NATIVE(cls, method)(JNIEnv *env, jobject self) { record(env, name "." #method, 0); }
#define STRING_ARG(cls, name, method) \
    NATIVE(cls, method)(JNIEnv *env, jobject self, jstring a) { record(env, name "." #method, 1, a); }

/* ads/jni */
NO_ARGS(ads_jni_BannerAdsJni, "BannerAdsJni", nativeInit)
NO_ARGS(ads_jni_BannerAdsJni, "BannerAdsJni", nativeOnBannerLoaded)
STRING_ARG(ads_jni_BannerAdsJni, "BannerAdsJni", nativeOnBannerFailed)
NO_ARGS(ads_jni_BannerAdsJni, "BannerAdsJni", nativeOnBannerClicked)
NO_ARGS(ads_jni_BannerAdsJni, "BannerAdsJni", nativeOnBannerCollapsed)
NO_ARGS(ads_jni_BannerAdsJni, "BannerAdsJni", nativeOnBannerExpanded)
NO_ARGS(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeInit)
NO_ARGS(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeOnInterstitialLoaded)
STRING_ARG(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeOnInterstitialFailed)
NO_ARGS(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeOnInterstitialClicked)
NO_ARGS(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeOnInterstitialCollapsed)
NO_ARGS(ads_jni_InterstitialAdsJni, "InterstitialAdsJni", nativeOnInterstitialExpanded)
NO_ARGS(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeInit)
NO_ARGS(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeOnRewardedLoaded)
STRING_ARG(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeOnRewardedFailed)
NO_ARGS(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeOnRewardedClicked)
NO_ARGS(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeOnRewardedCollapsed)
NO_ARGS(ads_jni_RewardedAdsJni, "RewardedAdsJni", nativeOnRewardedExpanded)

/* iap/SSCIAPHelper */
NO_ARGS(iap_SSCIAPHelper, "SSCIAPHelper", nativeInit)
NO_ARGS(iap_SSCIAPHelper, "SSCIAPHelper", nativeFinalize)
STRING_ARG(iap_SSCIAPHelper, "SSCIAPHelper", consumeSuccess)
STRING_ARG(iap_SSCIAPHelper, "SSCIAPHelper", purchaseSuccess)
NATIVE(iap_SSCIAPHelper, consumeFailed)(JNIEnv *env, jobject self, jint response, jstring sku) {
    record(env, "SSCIAPHelper.consumeFailed", 2, box_int(env, response), sku);
}
NATIVE(iap_SSCIAPHelper, purchaseFailed)(JNIEnv *env, jobject self, jstring sku, jint response) {
    record(env, "SSCIAPHelper.purchaseFailed", 2, sku, box_int(env, response));
}
NATIVE(iap_SSCIAPHelper, queryFailed)(JNIEnv *env, jobject self, jint response) {
    record(env, "SSCIAPHelper.queryFailed", 1, box_int(env, response));
}
NATIVE(iap_SSCIAPHelper, querySuccess)(JNIEnv *env, jobject self, jobjectArray skus) {
    record(env, "SSCIAPHelper.querySuccess", 1, skus);
}
NATIVE(iap_SSCIAPHelper, NativeSetupFinished)(JNIEnv *env, jobject self, jboolean success) {
    record(env, "SSCIAPHelper.NativeSetupFinished", 1, box_bool(env, success));
}

/* system, permission, moregame */
NO_ARGS(system_SystemFunction, "SystemFunction", initNativeEnv)
NO_ARGS(system_SystemFunction, "SystemFunction", onNetworkReady)
NATIVE(permission_PermissionJNI, nativeOnPermissionResult)(JNIEnv *env, jclass cls, jboolean granted) {
    record(env, "PermissionJNI.nativeOnPermissionResult", 1, box_bool(env, granted));
}
NO_ARGS(moregame_MoreGamesJni, "MoreGamesJni", nativeOnMoreGameIconDownloaded)
NO_ARGS(moregame_MoreGamesJni, "MoreGamesJni", nativeOnMoreGameDidAppear)
NO_ARGS(moregame_MoreGamesJni, "MoreGamesJni", nativeOnMoreGameDidDisappear)
