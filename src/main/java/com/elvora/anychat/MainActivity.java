/*
 * Runs one outgoing video call. onCreate reads caller, password, callee, server, port, room and
 * display name from the Intent, initialises the SDK with this activity as event handler, applies
 * the stored video config, registers two receivers and connects and logs in. SDK callbacks drive
 * the rest: a successful login enters the room, and online-user and user-entered events fill
 * allUsers and mRoleInfoList. The first time the callee's name shows up, startVideoCall opens
 * VideoActivity. A failed login, a closed link, either broadcast, a restart or VideoActivity
 * returning 99 all end in logoutAndClose, which sets the result the plugin reports and finishes.
 */
package com.elvora.anychat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.example.config.ConfigEntity;
import com.example.config.ConfigService;
import com.elvora.hospital.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements AnyChatBaseEvent{
	
	private TextView mBottomBuildMsg;
	private TextView mBottomConnMsg;
	private Button mBtnStart;
	private Button mBtnLogout;
	private Button mBtnWaiting;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditName;
	private EditText mEditRoomID;
	private LinearLayout mWaitingLayout;
	private LinearLayout mProgressLayout;
	private ListView mRoleList;
	/**
	 * These four defaults are overwritten from the Intent in onCreate.
	 */
	private String mStrIP = "demo.anychat.cn";
	private String mStrName = "name";
	private int mSPort = 8906;
	private int mSRoomID = 1;
	
	/**
	 * Set true only when VideoActivity returns 99; afterwards updateUserList empties the lists
	 * without refilling them or starting a call.
	 */
	private boolean closeNow = false; /* 关闭房间流程才会去清除数据 */
	
	private String caller = "";
	private String callerPwd = "";
	private String callee = "";
	/**
	 * Shown in the "calling" message and passed on to VideoActivity.
	 */
	String nname = "";/* 通话房间相关名称 */
	private int waitsec = 0;

	/* 在线，准备拨打视频 */
	private boolean noCall = true;
	/* 登录失败时以RESULT_CANCELED关闭 */
	private int closeResult = RESULT_OK;
	
	/**
	 * Request code for VideoActivity; a RESULT_OK reply with it reapplies the video config.
	 */
	public static final int ACTIVITY_ID_VIDEOCONFIG = 1;// 配置文件id
	/**
	 * Also broadcast by the plugin's "exit" action.
	 */
	public static final String HANG_UP_ACTION = "com.elvora.hospital.HANG_UP";

	/* 用户名 -> userId */
	private Map<String, String> allUsers = new HashMap<String, String>();

	// 是否通过自动旋转设置视频采集的分辨率
	private final int LOCALVIDEOAUTOROTATION = 1;

	private int UserselfID;

	/**
	 * Mirrors room members by user id; allUsers holds the same members keyed by name.
	 */
	private List<RoleInfo> mRoleInfoList = new ArrayList<RoleInfo>();

	private RoleListAdapter mAdapter;

	public AnyChatCoreSDK anyChatSDK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Extras are the ones AnychatPlugin puts; port and roomId arrive as strings, and parseInt
		// throws on non-numeric text before any layout is set.
		caller = intent.getStringExtra("caller");
		callerPwd = intent.getStringExtra("callerPwd");
		callee = intent.getStringExtra("callee");
		nname = intent.getStringExtra("nname");
		mStrIP = intent.getStringExtra("ip");

		// The caller's name is also the login name.
		mStrName = caller;
		mSPort = Integer.parseInt(intent.getStringExtra("port"));
		mSRoomID = Integer.parseInt(intent.getStringExtra("roomId"));

		
		// Must precede setContentView, as Android requires window features to be set before
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// The SDK must exist before ApplyVideoConfig and autoLogin use it.
		InitSDK();
		InitLayout();

		mBottomBuildMsg = findViewById(R.id.mainUIbottomBuildMsg);
		mBottomBuildMsg.setText("正在呼叫<" + nname + ">,请稍候...");
		mBtnStart = findViewById(R.id.mainUIStartBtn);
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logoutAndClose();
			}
		});
		
		waitsec = 0;
		
		
		ApplyVideoConfig();
		registerBoradcastReceiver();
		registerHangUpBoradcastReceiver();
		
		// Called last, so the event handler and both receivers are in place before any login
		// callback.
		autoLogin();
	}

	private void InitSDK() {
		// The null check keeps one SDK instance if this is reached again.
		if (anyChatSDK == null) {
			anyChatSDK = AnyChatCoreSDK.getInstance(this);
			anyChatSDK.SetBaseEvent(this);
			anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
			// 本地视频自动旋转
			AnyChatCoreSDK.SetSDKOptionInt(98, LOCALVIDEOAUTOROTATION);
		}
	}

	private void InitLayout() {
	}

	@Override
	protected void onDestroy() {
		// 退出房间并登出
		anyChatSDK.LeaveRoom(-1);
		anyChatSDK.Logout();
		anyChatSDK.Release();

		unregisterReceiver(mBroadcastReceiver);

		unregisterReceiver(hangUpBroadcastReceiver);
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.i("zxk", "触发MainActivity的onRestart");
		super.onRestart();
	    // Whenever this stopped activity returns to the foreground, the call is ended and the
	    // screen closed instead of reused.
	    logoutAndClose();
	}

	@Override
	// 连接服务器消息
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		if (!bSuccess) {
			Log.i("zxk", "连接服务器失败，自动重连，请稍后...");
		} else {
			Log.i("zxk", "连接服务器成功");
		}
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		// Error code 0 is success; the room is entered with an empty password, and
		// OnAnyChatOnlineUserMessage follows.
		if (dwErrorCode == 0) {
			Log.i("zxk", "登录成功");
			showTxt("登录成功");
			anyChatSDK.EnterRoom(mSRoomID, ""); // 房间id
			UserselfID = dwUserId;
		} else {
			Log.i("zxk", "登录失败！");
			
			showTxt("登录失败！err:" + dwErrorCode);
			// Set before logoutAndClose so setResult reports RESULT_CANCELED and the plugin
			// answers "cancel".
			closeResult = RESULT_CANCELED;
						
			logoutAndClose();
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		Log.i("zxk", "房间消息roomid:" + dwRoomId + " err:" + dwErrorCode);
		System.out.println("OnAnyChatEnterRoomMessage" + dwRoomId + "err:" + dwErrorCode);
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {// 在线用户通知
		Log.i("zxk", "3.进入房间成功");

		// Each online-user notice rebuilds both lists from scratch.
		updateUserList();
	}

	private void updateUserList() {
		Log.i("zxk", "4.获得房间内的所有用户");
		// Cleared before the closeNow check, so after close the lists stay empty.
		mRoleInfoList.clear();
		allUsers.clear();

		if (!closeNow) {

			int[] userID = anyChatSDK.GetOnlineUser();
			for (int i = 0; i < userID.length; i++) {
				Log.i("zxk", "遍历用户" + i + " id:" + userID[i] + " name:" + anyChatSDK.GetUserName(userID[i]));
				RoleInfo info = new RoleInfo();
				info.setName(anyChatSDK.GetUserName(userID[i]));
				info.setUserID(userID[i] + "");
				mRoleInfoList.add(info);
				// Keyed by user name; with duplicate names the last id wins.
				allUsers.put(anyChatSDK.GetUserName(userID[i]), "" + userID[i]);
			}

			// The callee was already in the room before this user joined.
			if (allUsers.get(callee) != null) {
				// 对方已在线，直接呼叫
				Log.i("zxk", "5.登录后发现对方在线，直接开始视频 callee=" + callee + " userId=" + allUsers.get(callee));
				startVideoCall();
			}
		}
	}

	/**
	 * Always 0.
	 */
	private int getRoleRandomIconID() {
		int roleIconID = 0;
		return roleIconID;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the VideoActivity request code with RESULT_OK reapplies the config.
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_ID_VIDEOCONFIG) {
			ApplyVideoConfig();
		}
		
		// Per the log message, VideoActivity has exited; closeNow stops any later user-list
		// refresh from starting a call.
		if(resultCode == 99){
			Log.i("zxk", "onActivityResult获得Video已经退出的消息");
			closeNow = true;
			this.logoutAndClose();
		}
	}
	
	private void ApplyVideoConfig() {
		ConfigEntity configEntity = ConfigService.LoadConfig(this);
		// Mode 1 applies the custom bitrate, quality, frame rate, resolution and preset; the
		// options after this block are set in every mode.
		if (configEntity.mConfigMode == 1) // 自定义视频参数
		{
			AnyChatCoreSDK.SetSDKOptionInt(30, configEntity.mVideoBitrate);
			AnyChatCoreSDK.SetSDKOptionInt(31, configEntity.mVideoQuality);
			AnyChatCoreSDK.SetSDKOptionInt(33, configEntity.mVideoFps);
			// For example, 15 fps gives a key-frame interval of 60.
			AnyChatCoreSDK.SetSDKOptionInt(32, configEntity.mVideoFps * 4);// 关键帧间隔参数设为帧率参数的4倍
			AnyChatCoreSDK.SetSDKOptionInt(38, configEntity.mResolutionWidth);
			AnyChatCoreSDK.SetSDKOptionInt(39, configEntity.mResolutionHeight);
			AnyChatCoreSDK.SetSDKOptionInt(34, configEntity.mVideoPreset);
		}
		// 视频集成模式
		AnyChatCoreSDK.SetSDKOptionInt(35, configEntity.mConfigMode);
		// 允许使用P2P模式
		AnyChatCoreSDK.SetSDKOptionInt(40, configEntity.mEnableP2P);
		// 本地视频Overlay模式
		AnyChatCoreSDK.SetSDKOptionInt(92, configEntity.mVideoOverlay);
		// 回音消除（0:关闭回音消除，1:打开回音消除，2:自动回音消除）
		AnyChatCoreSDK.SetSDKOptionInt(3, configEntity.mEnableAEC);
		// 视频编码是否使用硬件编码
		AnyChatCoreSDK.SetSDKOptionInt(18, configEntity.mUseHWCodec);
		// 视频旋转模式
		AnyChatCoreSDK.SetSDKOptionInt(94, configEntity.mVideoRotateMode);
		// 视频采集偏色修正
		AnyChatCoreSDK.SetSDKOptionInt(96, configEntity.mFixColorDeviation);
		// 视频数据是否使用GPU渲染
		AnyChatCoreSDK.SetSDKOptionInt(84, configEntity.mVideoShowGPURender);
		// 本地视频自动旋转
		AnyChatCoreSDK.SetSDKOptionInt(98, configEntity.mVideoAutoRotation);
	}

	/**
	 * 其他用户进出房间消息回调
	 */
	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		// An entering user is appended to both lists; the callee's arrival starts the call.
		if (bEnter == true) {
			Log.i("zxk", "4.5 收到房间内消息 userid:" + dwUserId + " 是否进入:" + bEnter);
			RoleInfo info = new RoleInfo();
			info.setUserID("" + dwUserId);
			info.setName(anyChatSDK.GetUserName(dwUserId));
			info.setRoleIconID(getRoleRandomIconID());
			mRoleInfoList.add(info);

			String tmpUserName = anyChatSDK.GetUserName(dwUserId);
			allUsers.put(tmpUserName, "" + dwUserId);

			if (tmpUserName.equals(callee)) {
				Log.i("zxk", "6.发现对方登录平台，直接开始视频-ok");

				startVideoCall();
			}

		} else // 用户退出房间
		{
			// A leaving user is removed from both lists by matching its id string.
			for (int i = 0; i < mRoleInfoList.size(); i++) {
				if (mRoleInfoList.get(i).getUserID().equals("" + dwUserId)) {
					allUsers.remove(mRoleInfoList.get(i).getName());
					mRoleInfoList.remove(i);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * 链接关闭消息回调
	 */
	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		Log.i("zxk", "收到房间连接关闭 错误代码:" + dwErrorCode);
		// Detaches the list adapter, then leaves the room and closes; the message text is set
		// after finish has been requested.
		if (mRoleList != null)
			mRoleList.setAdapter(null);
		anyChatSDK.LeaveRoom(-1);
		logoutAndClose();
		if (mBottomConnMsg != null)
			mBottomConnMsg.setText("连接关闭，errorCode：" + dwErrorCode);
	}

	/**
	 * 注册按钮接受广播
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Listens for the plain "VideoActivity" action, which this receiver treats as a network
		// loss.
		myIntentFilter.addAction("VideoActivity"); // 只有持有相同的action的接受者才能接收此广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	/**
	 * 注册挂断返回接受广播
	 */
	public void registerHangUpBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(HANG_UP_ACTION);
		registerReceiver(hangUpBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals("VideoActivity")) {
				Toast.makeText(MainActivity.this, "网络已断开！", Toast.LENGTH_SHORT).show();

				if (mRoleList != null)
					mRoleList.setAdapter(null);
				if (mBottomConnMsg != null)
					mBottomConnMsg.setText("No content to the server");
				anyChatSDK.LeaveRoom(-1);
				logoutAndClose();
			}
		}
	};
	
	/**
	 * 返回按钮接受广播
	 */
	private BroadcastReceiver hangUpBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Raised by the plugin's "exit" action.
			if (intent.getAction().equals(HANG_UP_ACTION)) {
				anyChatSDK.LeaveRoom(-1);
				logoutAndClose();
			}
		}
	};

	private void logoutAndClose() {

		Log.i("zxk", "退出并关闭视频通话窗口！！");

		// onDestroy repeats LeaveRoom and Logout after finish and also releases the SDK.
		anyChatSDK.LeaveRoom(-1);
		anyChatSDK.Logout();

		if (mRoleList != null)
			mRoleList.setAdapter(null);
		
		// RESULT_OK makes the plugin's callback report success; after a failed login it is
		// RESULT_CANCELED, which the plugin reports as "cancel".
		Intent returnIntent = new Intent();
	    // Caller and callee go back with the result, though the plugin's onActivityResult reads
	    // only the result code.
	    returnIntent.putExtra("caller", caller);
	    returnIntent.putExtra("callee", callee);
	    setResult(closeResult,returnIntent);
		finish();
	}

	/**
	 * 自动登录
	 */
	private void autoLogin() {
		Log.i("zxk", "2.开始登录");
		// Connect and Login are issued back to back; their outcomes arrive through
		// OnAnyChatConnectMessage and OnAnyChatLoginMessage.
		anyChatSDK.Connect(mStrIP, mSPort);
		anyChatSDK.Login(mStrName, callerPwd);

	}

	private void showTxt(String mes) {
		Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 开始与对方（callee）的视频通话
	 */
	private void startVideoCall() {
		// Only the first report of the callee starts the call; later ones open no second video screen.
		if (!noCall)
			return;
		// Cleared before launching, so later callee reports return early.
		noCall = false;

		mBottomBuildMsg.setVisibility(View.INVISIBLE);
		// Looked up by the callee's name, which a caller of this method has just found in
		// allUsers.
		String strUserID = allUsers.get(callee);

		Intent intent = new Intent();
		intent.putExtra("UserID", strUserID);
		intent.putExtra("nname", nname);
		intent.setClass(MainActivity.this, VideoActivity.class);
		// The request code makes a RESULT_OK reply reapply the config, and a 99 reply close this
		// activity.
		startActivityForResult(intent, ACTIVITY_ID_VIDEOCONFIG);

	}

}
