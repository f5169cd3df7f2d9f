/*
 * Static accessors gathering device and build facts: version code and channel come from the
 * caller's Context, SDK level from Build, ids from DeviceIds, and the log path from the
 * application-wide context. Methods hold no state, so any call order works; the remaining getters
 * return fixed constants.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import app.sdk.common.AppChannel;
import app.sdk.common.AppVersion;
import app.sdk.common.DeviceIds;
import base.storage.StorageUtil;

import com.special.base.application.BaseApplication;

import java.io.File;

/**
 * 设备信息
 */
public class DeviceInfo {
	
	// 版本
	public static int getVersionCode(Context context) {
		return AppVersion.getVersionCode(context);
	}
	
	// 渠道
	public static String getChannelName(Context context) {
		return AppChannel.getChannel(context);
	}
	
	// sdk 版本
	public static int getSdkVersion() {
		// This is the OS API level of the running device, not the app's target SDK.
		return Build.VERSION.SDK_INT;
	}
	
	// 设备 id
	public static String getDeviceId() {
		return DeviceIds.getDeviceId();
	}

	// 备用 id
	public static String getSecondaryId() {
		return DeviceIds.getSecondaryId();
	}
	
	// 日志文件: logs/0.log under the app's base folder, or null before the app has started
	public static String getLogFilePath() {
		Context context = BaseApplication.getAppContext();
		// The app context is checked first because it can be null; StorageUtil is consulted only
		// once it exists.
		File baseDir = null == context ? null : StorageUtil.getBaseDir(context);
		// A null folder gives null; otherwise, e.g., base /data/x yields /data/x/logs/0.log.
		return null == baseDir ? null : new File(baseDir, "logs/0.log").getPath();
	}

	// 空白
	public static String getPlaceholderA() {
		return "";
	}

	// 空白
	public static String getPlaceholderC() {
		return "";
	}

	// 空白
	public static String getPlaceholderE() {
		return "";
	}

	// 空白
	public static int getPlaceholderF() {
		return 0;
	}

	// 编译时间
	public static String getBuildTime() {
		// This is a fixed literal, so every call returns the same value.
		return "20210607144637";
	}

	// 空白
	public static short getPlaceholderH() {
		return 0;
	}

	// 空白
	public static short getPlaceholderI() {
		return 0;
	}

	// 空白
	public static String getPlaceholderK() {
		return "";
	}

	// 空白
	public static String getPlaceholderL() {
		return "";
	}

	// 空白
	public static String getPlaceholderM() {
		return "";
	}

	// 空白
	public static byte getPlaceholderN() {
		return 0;
	}

	// 空白
	public static String getPlaceholderO() {
		return "";
	}

	// 空白
	public static String getPlaceholderP() {
		return "";
	}

	// 空白
	public static byte getPlaceholderQ() {
		return 0;
	}
}
