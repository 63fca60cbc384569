/*
 * Plain holder for the video call settings, one public int per setting. Each field is named the
 * same as its preference key, and ConfigService fills every field.
 */
package com.example.config;

/**
 * 视频参数配置
 */
public class ConfigEntity {
	public int mConfigMode;
	public int mVideoBitrate;
	public int mVideoQuality;
	public int mVideoFps;
	public int mResolutionWidth;
	public int mResolutionHeight;
	public int mVideoPreset;
	public int mEnableP2P;
	public int mVideoOverlay;
	public int mEnableAEC;
	public int mUseHWCodec;
	public int mVideoRotateMode;
	public int mFixColorDeviation;
	public int mVideoShowGPURender;
	public int mVideoAutoRotation;
}
