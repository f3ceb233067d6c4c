// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): the error a failed load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message);
    }
}
