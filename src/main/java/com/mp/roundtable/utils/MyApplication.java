/*
 * Holds process-wide state shared by the app's screens: the installed version read once at
 * startup, static slots for a pushed thread and for album images, and the one cookie store every
 * request uses. The store is created on first use rather than in onCreate.
 */
package com.mp.roundtable.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

public class MyApplication extends Application {
	/**
	 * Filled from the package info in onCreate; stays 0 and "" if the lookup fails.
	 */
	public static int localVersion = 0;
	public static String localVersionName = "";
	// 推送打开的帖子
	public static String PushTid = "";
	public static String pushPid = "";
	// 相册选中的图片
	public static List<Map<String, Object>> mSelectedImage;
	private PersistentCookieStore cookieStore;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that two threads asking at once still get the same store; a second instance
	 * would load its own copy of the saved cookies, and the two would drift apart in memory.
	 */
	public synchronized PersistentCookieStore getCookies() {
		if (cookieStore == null) {
			cookieStore = new PersistentCookieStore(this);
		}
		return cookieStore;
	}

	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
