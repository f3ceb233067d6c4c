/*
 * Minimal host activity: it applies an AppCompat theme, registers itself as the main activity with
 * CustomActivityManager, and forwards activity results to MkSDK.
 */
package com.common.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

/** 测试用的游戏宿主 Activity: 只做宿主的部分 */
public class HostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that AppCompat starts with it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        CustomActivityManager.getInstance().setMainActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here lets results of activities the SDK started for a result, such as
        // notification settings, reach the SDK.
        MkSDK.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
