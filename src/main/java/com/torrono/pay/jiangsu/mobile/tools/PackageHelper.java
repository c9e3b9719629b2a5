/*
 * Reads the running app's versionName through PackageManager and gives an empty string if the
 * package lookup fails.
 */
package com.torrono.pay.jiangsu.mobile.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息.
 */
public class PackageHelper {

	/**
	 * @return 应用的版本名, 找不到时返回空串
	 */
	public static String getApkVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

}
