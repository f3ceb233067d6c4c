// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): an ad error (code, message, domain).
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Domain: com.google.android.gms.ads }";
    }
}
