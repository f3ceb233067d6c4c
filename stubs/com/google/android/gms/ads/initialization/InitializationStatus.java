// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.initialization): init status (no member is used).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
