/*
 * Builds a ConfigEntity from the app's default SharedPreferences, reading one int key per field.
 * Keys that were never saved fall back to fixed defaults, and nothing is written back.
 */
package com.example.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 读取保存的视频参数，未保存的取默认值
 */
public class ConfigService {
	/**
	 * Returns a new entity on each call, so a caller can change it without touching the stored
	 * values.
	 */
	public static ConfigEntity LoadConfig(Context context) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		ConfigEntity config = new ConfigEntity();
		// Each key must have been saved as an int. getInt throws ClassCastException when a key
		// holds another type.
		config.mConfigMode = share.getInt("mConfigMode", 0);
		config.mVideoBitrate = share.getInt("mVideoBitrate", 150000);
		config.mVideoQuality = share.getInt("mVideoQuality", 3);
		config.mVideoFps = share.getInt("mVideoFps", 15);
		// The defaults give 320x240 at 15 fps and a bitrate of 150000. Any saved value, even 0,
		// overrides its default.
		config.mResolutionWidth = share.getInt("mResolutionWidth", 320);
		config.mResolutionHeight = share.getInt("mResolutionHeight", 240);
		config.mVideoPreset = share.getInt("mVideoPreset", 3);
		config.mEnableP2P = share.getInt("mEnableP2P", 1);
		config.mVideoOverlay = share.getInt("mVideoOverlay", 0);
		config.mEnableAEC = share.getInt("mEnableAEC", 1);
		config.mUseHWCodec = share.getInt("mUseHWCodec", 0);
		config.mVideoRotateMode = share.getInt("mVideoRotateMode", 0);
		config.mFixColorDeviation = share.getInt("mFixColorDeviation", 0);
		config.mVideoShowGPURender = share.getInt("mVideoShowGPURender", 0);
		config.mVideoAutoRotation = share.getInt("mVideoAutoRotation", 1);
		return config;
	}
}
