/*
 * Enum of animation types; MGAT_BOUNCE is its only constant.
 */
package com.common.android.moregame.moregameanimation;

// MoreGamesActivityForJNI 的入场动画
public enum MoreGameAnimation {
    MGAT_BOUNCE
}
