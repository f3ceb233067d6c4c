/*
 * Callbacks for the more-games icon download and for the panel appearing and disappearing.
 */
package com.common.android.moregame;

public interface MoreGameListener {
    void onMoreGameIconDowloaded();

    void onMoreGameDidAppeared();

    void onMoreGameDidDisappeared();
}
