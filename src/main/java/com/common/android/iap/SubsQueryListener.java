/*
 * Package-private callback for subscription queries: an active flag for each ID and prefix, or an
 * unexpected failure.
 */
package com.common.android.iap;

interface SubsQueryListener {

    void onQuerySuccess(String idPrefix, String id, boolean isActive);

    void onUnkownException();
}
