/*
 * Gson maps the JSON field "cachedData" onto this list of promos, which starts as an empty list
 * when the object is constructed directly.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CachedCreativeData {
	@SerializedName("cachedData")
	public ArrayList<DfpCustomPromo> cachedDfpCustomPromoList = new ArrayList<DfpCustomPromo>();
}
