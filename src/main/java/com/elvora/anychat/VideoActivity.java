/*
 * Shows the video call with one other user, whose numeric ID and display name arrive as intent
 * extras. On create it makes itself the shared SDK instance's event handler, opens that user's
 * video and audio, and listens for the hang-up broadcast. On destroy it closes both streams and
 * stops listening. Each exit the code handles goes through exitVideo, so the caller sees result
 * code 99: the hang-up button, the back key, the hang-up broadcast, the other user leaving the
 * room, or the link closing.
 */
package com.elvora.anychat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.elvora.hospital.R;

/**
 * 与对方（callee）的视频通话界面，退出时返回结果码99
 */
public class VideoActivity extends Activity implements AnyChatBaseEvent {

	private AnyChatCoreSDK anyChatSDK;
	private int userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video);
		// The UserID extra must be a numeric string. A missing or non-numeric value throws
		// NumberFormatException, and the screen never opens.
		userID = Integer.parseInt(getIntent().getStringExtra("UserID"));
		((TextView) findViewById(R.id.videoUIName)).setText(getIntent().getStringExtra("nname"));
		findViewById(R.id.videoUIHangUpBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitVideo();
			}
		});

		anyChatSDK = AnyChatCoreSDK.getInstance(this);
		// From here on the SDK's room and link events are delivered to this screen.
		anyChatSDK.SetBaseEvent(this);
		// 打开对方的视频和音频
		anyChatSDK.UserCameraControl(userID, 1);
		anyChatSDK.UserSpeakControl(userID, 1);
		registerReceiver(hangUpBroadcastReceiver, new IntentFilter(MainActivity.HANG_UP_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Closes the same streams onCreate opened, using the userID kept from the intent.
		anyChatSDK.UserCameraControl(userID, 0);
		anyChatSDK.UserSpeakControl(userID, 0);
		// Pairs with the registerReceiver call in onCreate. Without it the receiver would stay
		// registered after the screen is gone.
		unregisterReceiver(hangUpBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		exitVideo();
	}

	private void exitVideo() {
		// MainActivity reads 99 as "the video screen exited".
		setResult(99);
		finish();
	}

	/**
	 * Field initializers run before onCreate, so the receiver already exists when onCreate
	 * registers it.
	 */
	private BroadcastReceiver hangUpBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			exitVideo();
		}
	};

	/**
	 * Connect, login, enter-room and online-count events are ignored here. Only room departures
	 * and a closed link act on this screen.
	 */
	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		// 对方离开房间，结束视频
		if (!bEnter && dwUserId == userID)
			exitVideo();
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		// MainActivity treats this broadcast as a network drop.
		sendBroadcast(new Intent("VideoActivity"));
		// The broadcast is sent before finishing, so it still goes out while this screen closes.
		exitVideo();
	}
}
