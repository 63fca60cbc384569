package com.elvora.hospital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatCoreSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Cordova host's part under Robolectric. The web side's
 * cordova.exec(ok, fail, SERVICE, ACTION, args) reaches PluginManager.exec, which this calls the
 * same way; every result sent back to the web view is printed. Run it with
 * mvn test -Dtest=HostExample [-Dchat='["alice","pw","bob","127.0.0.1","8906","5","Dr Bob"]']
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/** The app's Cordova activity, as Cordova's app template writes it. */
	public static class Host extends CordovaActivity {
		private final List<String> results = new ArrayList<String>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadUrl(launchUrl);
		}

		@Override
		protected CordovaWebView makeWebView() {
			return new CordovaWebViewImpl(makeWebViewEngine()) {
				@Override
				public void sendPluginResult(PluginResult result, String callbackId) {
					String line = callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " "
							+ result.getMessage();
					System.out.println(line);
					synchronized (results) {
						results.add(line);
					}
					super.sendPluginResult(result, callbackId);
				}
			};
		}

		/** Calls a plugin as the web bridge does. */
		public void exec(String service, String action, String callbackId, String args) {
			appView.getPluginManager().exec(service, action, callbackId, args);
		}

		/** What callbackId got so far, "STATUS message" each, waiting up to 10 s for count of them. */
		public List<String> results(String callbackId, int count) throws InterruptedException {
			List<String> got = new ArrayList<String>();
			for (int tries = 0; tries < 200; tries++) {
				got.clear();
				synchronized (results) {
					for (String line : results)
						if (line.startsWith(callbackId + " "))
							got.add(line.substring(callbackId.length() + 1));
				}
				if (got.size() >= count)
					break;
				Thread.sleep(50);
			}
			return got;
		}
	}

	/** Starts the activity that from started for a result, as Android does. */
	public static ActivityController<? extends Activity> launch(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands a finished activity's result to the one that started it, then destroys it, as Android does. */
	public static void close(ActivityController<? extends Activity> finished, Activity to) {
		Activity activity = finished.get();
		shadowOf(to).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
		finished.pause().stop().destroy();
	}

	/** Delivers what was posted to the main thread: the SDK's events and broadcasts. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		JSONArray chat = new JSONArray(System.getProperty("chat", "[\"alice\",\"pw\",\"bob\",\"127.0.0.1\",\"8906\",\"5\",\"Dr Bob\"]"));
		host.exec("AnychatPlugin", "chat", "chat", chat.toString());
		ActivityController<? extends Activity> main = launch(host);
		idle();
		System.out.println("calling screen: " + ((TextView) main.get().findViewById(R.id.mainUIbottomBuildMsg)).getText());

		// The callee, on a second client of the same server.
		AnyChatCoreSDK callee = new AnyChatCoreSDK();
		callee.Connect(chat.getString(3), chat.getInt(4));
		callee.Login(chat.getString(2), "");
		callee.EnterRoom(chat.getInt(5), "");
		idle();

		ActivityController<? extends Activity> video = launch(main.get());
		System.out.println("video screen: " + ((TextView) video.get().findViewById(R.id.videoUIName)).getText());
		System.out.println("hanging up on the video screen");
		video.get().findViewById(R.id.videoUIHangUpBtn).performClick();
		close(video, main.get());
		close(main, host);
		callee.Release();

		host.exec("FileOperationPlugin", "unzip", "unzip", "[]");
		host.results("unzip", 4);
	}
}
