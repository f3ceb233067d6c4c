/*
 * Gives native Cocos2d-x callers the same AnalyticsCenter singleton that Java uses, upgrading that
 * shared instance to this subclass when needed.
 */
package com.common.android.analyticscenter;

/**
 * Cocos2d-x 入口, 与 Java 端共用同一个实例
 */
public class AnalyticsCenterJni extends AnalyticsCenter {

    protected AnalyticsCenterJni() {
    }

    public static AnalyticsCenterJni getInstace() {
        synchronized (AnalyticsCenter.class) {
            // A null instance fails instanceof too, so the first call creates one, and the cast
            // below then holds.
            if (!(instance instanceof AnalyticsCenterJni)) {
                instance = new AnalyticsCenterJni();
            }
            return (AnalyticsCenterJni) instance;
        }
    }
}
