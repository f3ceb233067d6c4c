package com.common.android.ads.listener;

import com.common.android.ads.AdType;

public interface AdsListenerWithInfo extends AdsListener{
    void onAdsExpandedWithInfo(AdType adType, Object data);
}
