/*
 * Shows the URL from the launching intent in a full-screen WebView with JavaScript turned on, and
 * keeps link navigation inside that view. The back button steps through page history before it
 * closes the activity, and the WebView is destroyed along with the activity.
 */
package com.common.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 应用内打开链接 (隐私政策/用户协议), 链接来自 extra "KEY_URL"
 */
public class InnerWebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("KEY_URL");
        // With no URL the activity closes at once and webView stays null, which the null checks in
        // onBackPressed and onDestroy rely on.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
