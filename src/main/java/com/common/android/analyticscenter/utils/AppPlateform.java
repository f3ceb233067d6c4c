/*
 * Holds one process-wide platform code, COCOS2DX by default, with an equality check for each of
 * the three values.
 */
package com.common.android.analyticscenter.utils;

/**
 * Class for get the app's plateform
 *
 */
public class AppPlateform {
	/**
	 * Powers of two, but only one value is stored at a time.
	 */
	public static final int ANDROID = 0x1;
	public static final int COCOS2DX = 0x2;
	public static final int UNITY3D = 0x4;
	private static int plateform = COCOS2DX;
	
	public static int getPlateform() {
		return plateform;
	}
	
	public static boolean isAndroid() {
		return plateform == ANDROID;
	}
	
	public static boolean isCocos2dx() {
		return plateform == COCOS2DX;
	}

	public static boolean isUnity3D(){
		return plateform == UNITY3D;
	}
	
	/**
	 * Any other value is ignored and the current platform stays.
	 */
	public static void setPlateform(int plate) {
		if (plate == ANDROID || plate == COCOS2DX || plate == UNITY3D)
			plateform = plate;
	}
}
