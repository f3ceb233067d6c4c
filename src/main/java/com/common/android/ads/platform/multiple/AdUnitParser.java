/*
 * Splits an ad key of the form PREFIX-unitId or PREFIX-unitId|subId into a numeric network id, a
 * unit id and, for three of the prefixes, a sub unit id. The String constructor runs all three
 * parsers once, and the getters return the cached results. getNetworkPrefix maps a network id back
 * to its prefix. Unknown or empty keys give id -1 and null ids.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

public class AdUnitParser {
    private int networkId = -1;
    private String adUnitId = null;
    private String subUnitId = null;

    /**
     * Leaves networkId at -1 and both ids null.
     */
    public AdUnitParser() {

    }

    /**
     * 解析networkId
     * @param key, 例如, "DFP-123" or "DFP_VIDEO_NATIVE-456|789"
     * @return
     */
    protected int parseNetworkId(String key) {
        int id = -1; // unknown id value
        if (!TextUtils.isEmpty(key)) {
            // Each prefix has '-' right after its name, so no prefix starts another (compare
            // "ADMOB-" and "ADMOB_NATIVE-"), and the order of the checks does not change the
            // result.
            if (key.startsWith("DFP-")) {
                id = 1;
            } else if(key.startsWith("ADMOB-")) {
                id = 5;
            } else if(key.startsWith("ADMOB_NATIVE-")) {
                id = 9;
            } else if(key.startsWith("DFP_VIDEO_NATIVE-")) {
                id = 11;
            } else if(key.startsWith("DFP_IMAGE_NATIVE-")) {
                id = 12;
            } else if(key.startsWith("CUSTOM_ICON_BANNER-")) {
                id = 13;
            } else if(key.startsWith("DFP_CUSTOM_PROMO-")) {
                id = 14;
            } else if(key.startsWith("MINTEGRAL-")) {
                id = 16;
            } else {
                // nothing need to do
            }
        }
        return id;
    }

    protected String parseAdUnitId(String key) {
        String id = null;
        if (!TextUtils.isEmpty(key)) {
            if (key.startsWith("DFP-")) {
                // Substring offsets equal the prefix lengths, for example "DFP-123" gives "123".
                id = key.substring(4);

            } else if(key.startsWith("ADMOB-")) {
                id = key.substring(6);

            } else if(key.startsWith("ADMOB_NATIVE-")) {
                id = key.substring(13);

            } else if(key.startsWith("DFP_VIDEO_NATIVE-")) {
                // These prefixes keep only the text before the first '|', for example
                // "DFP_VIDEO_NATIVE-456|789" gives "456"; with no '|', the whole remainder is the
                // id. The pipe is escaped because split takes a regex.
                String[] array = key.substring(17) //
                        .split("\\|");
                id = array[0];

            } else if(key.startsWith("DFP_IMAGE_NATIVE-")) {
                String[] array = key.substring(17) //
                        .split("\\|");
                id = array[0];

            } else if(key.startsWith("CUSTOM_ICON_BANNER-")) {
                id = key.substring(19);

            } else if(key.startsWith("DFP_CUSTOM_PROMO-")) {
                String[] array = key.substring(17) //
                        .split("\\|");
                id = array[0];

            } else if(key.startsWith("MINTEGRAL-")) {
                // MINTEGRAL- keys are cut at '|' too, but parseSubUnitId never reads their second
                // part.
                String[] array = key.substring(10) //
                        .split("\\|");
                id = array[0];

            } else {
                // nothing need to do
            }
        }
        return id;
    }

    protected String parseSubUnitId(String key) {
        String subId = null;

        if (!TextUtils.isEmpty(key)) {
            String matchedPrefix = null;
            // Only these three prefixes carry a sub id; every other key, MINTEGRAL- included,
            // returns null.
            if(key.startsWith("DFP_VIDEO_NATIVE-")) {
                matchedPrefix = "DFP_VIDEO_NATIVE-";
            } else if(key.startsWith("DFP_IMAGE_NATIVE-")) {
                matchedPrefix = "DFP_IMAGE_NATIVE-";
            } else if(key.startsWith("DFP_CUSTOM_PROMO-")) {
                matchedPrefix = "DFP_CUSTOM_PROMO-";
            }

            if (matchedPrefix != null) {
                String[] array = key.substring(matchedPrefix.length()) //
                        .split("\\|");
                // A second segment is required: "DFP_CUSTOM_PROMO-456|789" yields "789", while
                // "DFP_CUSTOM_PROMO-456" yields null; any third segment is ignored.
                if (array != null && array.length > 1) {
                    subId = array[1];
                }
            }
        }
        return subId;
    }

    public AdUnitParser(String key) {
        networkId = parseNetworkId(key);
        adUnitId = parseAdUnitId(key);
        subUnitId = parseSubUnitId(key);

    }

    public int getNetworkId() {
        return networkId;
    }

    protected String getAdUnitId() {
        return adUnitId;
    }

    public String getSubUnitId() { return subUnitId; }

    public static String getNetworkPrefix(int networkId) {
        String prefix = "";
        // Inverse of parseNetworkId; an unknown id, including -1, returns an empty string.
        switch (networkId) {
            case 1:
                prefix = "DFP-";
                break;
            case 5:
                prefix = "ADMOB-";
                break;
            case 9:
                prefix = "ADMOB_NATIVE-";
                break;
            case 11:
                prefix = "DFP_VIDEO_NATIVE-";
                break;
            case 12:
                prefix = "DFP_IMAGE_NATIVE-";
                break;
            case 13:
                prefix = "CUSTOM_ICON_BANNER-";
                break;
            case 14:
                prefix = "DFP_CUSTOM_PROMO-";
                break;
            case 16:
                prefix = "MINTEGRAL-";
                break;
            default:
                break;
        }
        return prefix;
    }
}
