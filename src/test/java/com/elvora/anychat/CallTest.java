/*
 * Drives the whole call flow under Robolectric. The web side calls the plugin's chat action and
 * the calling screen opens. A second SDK client, acting as the callee, connects to the same
 * in-process server, logs in as bob and enters room 5. HostExample supplies launch, close and
 * idle, and SDK events and broadcasts are delivered only at an idle call, so the order of steps
 * decides what each screen has seen. Tests check which screens start, the stream states, result
 * code 99, and the callback results the web side receives.
 */
package com.elvora.anychat;

import static com.elvora.hospital.HostExample.close;
import static com.elvora.hospital.HostExample.idle;
import static com.elvora.hospital.HostExample.launch;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.elvora.hospital.HostExample.Host;
import com.elvora.hospital.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The call jobs, from the web side's "chat" through the calling and video screens and back. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Chat arguments in plugin order: caller name, password, callee name, server host, port, room
	 * and callee display name. wrongCallsAreRefused shows that only six arguments are refused.
	 */
	private static final String ARGS = "[\"alice\",\"pw\",\"bob\",\"127.0.0.1\",\"8906\",\"5\",\"Dr Bob\"]";
	/**
	 * A chat that ends normally sends these two results: NO_RESULT, which keeps the callback open,
	 * then OK with succ.
	 */
	private static final List<String> SUCC = asList("NO_RESULT \"No result\"", "OK \"succ\"");

	private Host host;
	/**
	 * The callee's own client, kept apart from the shared instance the app's screens use.
	 */
	private final AnyChatCoreSDK callee = new AnyChatCoreSDK();

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	/**
	 * Releasing the shared client clears it, so the next test's getInstance builds a fresh one.
	 */
	@After
	public void tearDown() {
		callee.Release();
		AnyChatCoreSDK.getInstance(host).Release();
	}

	/**
	 * Starts a chat and returns the calling screen. It drains the looper first, so the screen's
	 * connect, login and enter-room events have already run.
	 */
	private ActivityController<? extends Activity> call(String args) throws Exception {
		host.exec("AnychatPlugin", "chat", "chat", args);
		ActivityController<? extends Activity> main = launch(host);
		idle();
		return main;
	}

	/**
	 * Each call posts events, and idle delivers them. Delivery includes the user-entered event
	 * sent to a caller already in room 5.
	 */
	private void calleeEnters() {
		callee.Connect("127.0.0.1", 8906);
		callee.Login("bob", "");
		callee.EnterRoom(5, "");
		idle();
	}

	private ActivityController<? extends Activity> videoCall() throws Exception {
		ActivityController<? extends Activity> main = call(ARGS);
		calleeEnters();
		return main;
	}

	/**
	 * The calling screen must already be finishing. close hands its result back to the host. The
	 * chat callback must then hold exactly the expected list, and results waits until that many
	 * have arrived.
	 */
	private void assertChatEnds(ActivityController<? extends Activity> main, List<String> results) throws Exception {
		assertTrue(main.get().isFinishing());
		close(main, host);
		assertEquals(results, host.results("chat", results.size()));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void calleeInRoomGetsVideoAndHangUpEndsInSucc() throws Exception {
		// The callee is in the room first, so the calling screen should start the video screen as
		// soon as it enters.
		calleeEnters();
		ActivityController<? extends Activity> main = call(ARGS);
		assertEquals("正在呼叫<Dr Bob>,请稍候...", text(main.get(), R.id.mainUIbottomBuildMsg));
		ActivityController<? extends Activity> video = launch(main.get());
		AnyChatCoreSDK sdk = AnyChatCoreSDK.getInstance(host);
		// The UserID extra is the callee's server ID. GetUserName maps that ID back to bob.
		int id = Integer.parseInt(video.get().getIntent().getStringExtra("UserID"));
		assertEquals("bob", sdk.GetUserName(id));
		assertEquals("Dr Bob", text(video.get(), R.id.videoUIName));
		// A value of 1 means the app's client has the callee's video and audio open.
		assertEquals(1, sdk.GetCameraState(id));
		assertEquals(1, sdk.GetSpeakState(id));

		video.get().findViewById(R.id.videoUIHangUpBtn).performClick();
		assertEquals(99, shadowOf(video.get()).getResultCode());
		close(video, main.get());
		// Destroying the video screen must close the callee's video again.
		assertEquals(0, sdk.GetCameraState(id));
		assertChatEnds(main, SUCC);
		// Once the chat ends the caller has left room 5, so the callee sees nobody online.
		assertEquals(0, callee.GetOnlineUser().length);
	}

	@Test
	public void calleeEnteringLaterGetsVideoAndBackKeyEndsIt() throws Exception {
		ActivityController<? extends Activity> main = call(ARGS);
		// With no callee in the room yet, no video screen has been started.
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
		calleeEnters();
		ActivityController<? extends Activity> video = launch(main.get());
		video.get().onBackPressed();
		assertEquals(99, shadowOf(video.get()).getResultCode());
		close(video, main.get());
		assertChatEnds(main, SUCC);
	}

	@Test
	public void calleeReenteringOpensNoSecondVideo() throws Exception {
		ActivityController<? extends Activity> main = videoCall();
		// Leaving and re-entering fires a second user-entered event. The first poll below takes
		// the video screen from the first entry, and the second poll must find nothing more.
		callee.LeaveRoom(-1);
		callee.EnterRoom(5, "");
		idle();
		assertNotNull(shadowOf(main.get()).getNextStartedActivityForResult());
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
	}

	@Test
	public void calleeLeavingClosesVideo() throws Exception {
		ActivityController<? extends Activity> video = launch(videoCall().get());
		// The callee leaving posts a user-left event. The video screen, as the current event
		// handler, turns it into exitVideo.
		callee.LeaveRoom(-1);
		idle();
		assertTrue(video.get().isFinishing());
		assertEquals(99, shadowOf(video.get()).getResultCode());
	}

	@Test
	public void exitFromWebClosesBothScreens() throws Exception {
		ActivityController<? extends Activity> main = videoCall();
		ActivityController<? extends Activity> video = launch(main.get());
		// The web side's exit action must answer ok and end both screens.
		host.exec("AnychatPlugin", "exit", "exit", "[]");
		idle();
		assertEquals(asList("OK \"ok\""), host.results("exit", 1));
		assertTrue(video.get().isFinishing());
		assertChatEnds(main, SUCC);
	}

	@Test
	public void linkClosedOnVideoIsANetworkDrop() throws Exception {
		ActivityController<? extends Activity> main = videoCall();
		ActivityController<? extends Activity> video = launch(main.get());
		((AnyChatBaseEvent) video.get()).OnAnyChatLinkCloseMessage(1);
		idle();
		assertTrue(video.get().isFinishing());
		assertChatEnds(main, SUCC);
	}

	@Test
	public void hangUpButtonOnCallingScreen() throws Exception {
		ActivityController<? extends Activity> main = call(ARGS);
		// On the calling screen this button hangs up, and the chat ends as a success.
		main.get().findViewById(R.id.mainUIStartBtn).performClick();
		assertChatEnds(main, SUCC);
	}

	@Test
	public void backKeyOnCallingScreenCancels() throws Exception {
		ActivityController<? extends Activity> main = call(ARGS);
		// Back on the calling screen cancels the call, which the web side gets as an ERROR.
		main.get().onBackPressed();
		assertChatEnds(main, asList("ERROR \"cancel\""));
	}

	@Test
	public void refusedLoginEndsTheCall() throws Exception {
		// An empty caller name makes the login fail. The screen shows a login-failure toast and
		// reports cancel.
		ActivityController<? extends Activity> main = call(ARGS.replace("\"alice\"", "\"\""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败！err:"));
		assertChatEnds(main, asList("ERROR \"cancel\""));
	}

	@Test
	public void linkClosedOnCallingScreenEndsTheCall() throws Exception {
		ActivityController<? extends Activity> main = call(ARGS);
		((AnyChatBaseEvent) main.get()).OnAnyChatLinkCloseMessage(1);
		assertChatEnds(main, SUCC);
	}

	@Test
	public void videoConfigAppliesCustomOptionsInMode1Only() throws Exception {
		// Options 32 and 40 are preset to -1, so the assertions show which of them the calling
		// screen overwrites in the default mode 0.
		AnyChatCoreSDK.SetSDKOptionInt(32, -1);
		AnyChatCoreSDK.SetSDKOptionInt(40, -1);
		call(ARGS);
		assertEquals(-1, AnyChatCoreSDK.GetSDKOptionInt(32));
		assertEquals(0, AnyChatCoreSDK.GetSDKOptionInt(35));
		assertEquals(1, AnyChatCoreSDK.GetSDKOptionInt(40));

		// commit writes synchronously, so the next call's LoadConfig already reads mode 1 with fps
		// 20 and bitrate 300000.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("mConfigMode", 1)
				.putInt("mVideoFps", 20).putInt("mVideoBitrate", 300000).commit();
		call(ARGS);
		assertEquals(1, AnyChatCoreSDK.GetSDKOptionInt(35));
		assertEquals(300000, AnyChatCoreSDK.GetSDKOptionInt(30));
		assertEquals(20, AnyChatCoreSDK.GetSDKOptionInt(33));
		assertEquals(80, AnyChatCoreSDK.GetSDKOptionInt(32));
	}

	@Test
	public void wrongCallsAreRefused() throws Exception {
		// An unknown action gets ERROR err. A chat with six arguments gets INVALID_ACTION. Neither
		// call starts a screen.
		host.exec("AnychatPlugin", "nosuch", "unknown", "[]");
		host.exec("AnychatPlugin", "chat", "short", "[\"alice\",\"pw\",\"bob\",\"127.0.0.1\",\"8906\",\"5\"]");
		assertEquals(asList("ERROR \"err\""), host.results("unknown", 1));
		assertEquals(asList("INVALID_ACTION \"Invalid action\""), host.results("short", 1));
		assertNull(shadowOf(host).getNextStartedActivityForResult());
	}
}
