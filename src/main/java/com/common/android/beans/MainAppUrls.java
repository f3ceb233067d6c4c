package com.common.android.beans;

import java.util.LinkedHashMap;

/**
 * main_app_urls 原样透传给游戏
 */
public class MainAppUrls extends LinkedHashMap<String, Object> {
}
