/*
 * Holds ad content rating settings bound to JSON keys through Gson SerializedName annotations.
 * Validation happens in the getters rather than the setters, so any stored value that is not
 * accepted is replaced by a default when read.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.ads.tools.TLog;
import com.google.gson.annotations.SerializedName;

public class AdRatingConfig {

    public static String RATING_G = "G";
    public static String RATING_PG = "PG";
    public static String RATING_T = "T";
    public static String RATING_MA = "MA";

    public static int TAG_TRUE = 1;
    public static int TAG_FALSE = 0;

    @SerializedName("Max_Ad_Content_Rating")
    private String maxAdContentRating = RATING_G;

    @SerializedName("Tag_For_Child_Directed_Treatment")
    private int tagForChildDirectedTreatment = TAG_TRUE;

    public String getMaxAdContentRating(){
        if(!TextUtils.isEmpty(maxAdContentRating)){
            // The comparison is case-insensitive through toUpperCase: for example "pg" returns
            // "PG", while "X" logs an error and returns G.
            if(maxAdContentRating.toUpperCase().equals(RATING_G)
                    || maxAdContentRating.toUpperCase().equals(RATING_PG)
                    || maxAdContentRating.toUpperCase().equals(RATING_T)
                    || maxAdContentRating.toUpperCase().equals(RATING_MA)){
                return maxAdContentRating.toUpperCase();
            }else{
                TLog.e("AdDFF", "maxAdContentRating is an illegal value, force to set: MAX_AD_CONTENT_RATING_G");
                return AdRatingConfig.RATING_G;
            }
        }else{
            // Null or empty input also yields G.
            TLog.e("AdDFF", "maxAdContentRating is null, force to set: MAX_AD_CONTENT_RATING_G");
            return AdRatingConfig.RATING_G;
        }
    }

    public int getTagForChildDirectedTreatment(){
        // Accepts 0, 1 and -1 unchanged; any other value, for example 2, is logged and read as
        // TAG_TRUE (1).
        if(tagForChildDirectedTreatment == AdRatingConfig.TAG_FALSE
                || tagForChildDirectedTreatment == AdRatingConfig.TAG_TRUE
                || tagForChildDirectedTreatment == -1){
            return tagForChildDirectedTreatment;
        }else{
            TLog.e("AdDFF", "tagForChildDirectedTreatment is an illegal value, force to set: " +
                    "TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE");
            return AdRatingConfig.TAG_TRUE;
        }
    }

    /**
     * Stores the raw value; an invalid value is only corrected when it is read.
     */
    public void setMaxAdContentRating(String maxAdContentRating){
        this.maxAdContentRating = maxAdContentRating;
    }

    public void setTagForChildDirectedTreatment(int tag){
        tagForChildDirectedTreatment = tag;
    }
}
