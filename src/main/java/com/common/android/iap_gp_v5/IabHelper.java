/*
 * Empty class with no members, holding no state or behavior.
 */
package com.common.android.iap_gp_v5;

public class IabHelper {
}
