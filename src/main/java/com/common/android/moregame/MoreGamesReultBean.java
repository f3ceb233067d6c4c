/*
 * Paths for the button images and the default icon, plus icon paths keyed by integer index in a
 * concurrent map.
 */
package com.common.android.moregame;

import java.util.concurrent.ConcurrentHashMap;

public class MoreGamesReultBean {
    public String buttonImagePath;
    public String defaultAppIconPath;
    public String smallButtonImagePath;
    public ConcurrentHashMap<Integer, String> IconsPath = new ConcurrentHashMap<>();
}
