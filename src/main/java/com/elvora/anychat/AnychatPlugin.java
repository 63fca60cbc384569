/*
 * Bridges Cordova JavaScript calls to the native video-call screen. The "chat" action packs seven
 * string arguments into an Intent, starts MainActivity for a result and keeps the callback in
 * tmpcallback. onActivityResult later answers that callback with success or "cancel", depending on
 * the result code. The "exit" action broadcasts MainActivity.HANG_UP_ACTION, which MainActivity's
 * hang-up receiver handles by leaving the room and closing itself.
 */
package com.elvora.anychat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 调用安程视频的核心类
 */
public class AnychatPlugin extends CordovaPlugin {
	
	private Context context = null;
	
	/**
	 * Callback of the latest "chat" call; onActivityResult replies through it, so a second chat
	 * before the first returns replaces it.
	 */
	private CallbackContext tmpcallback = null;

	@SuppressLint("SdCardPath")
	private boolean isInstallByread(String packageName) {
	   // True when a directory named after the package exists under the fixed data path.
	   return new File("/data/data/" + packageName).exists();
	  }

	@Override 
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		context = this.cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try {
			if ("exit".equals(action)) {
				Intent intent = new Intent();
	            intent.setAction(MainActivity.HANG_UP_ACTION);
	            this.cordova.getActivity().sendBroadcast(intent);
				callbackContext.success("ok");
				return true;
			} else if ("chat".equals(action)) {
				try{
					Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), com.elvora.anychat.MainActivity.class);
					// Stored before the activity starts; execute then returns true without
					// answering, leaving the JavaScript callback pending until onActivityResult.
					tmpcallback = callbackContext;

					Bundle bundle = new Bundle();
					// Arguments are positional: 0 caller, 1 password, 2 callee, 3 ip, 4 port, 5
					// roomId, 6 nname; a missing index throws, and the inner catch returns false
					// without calling the callback.
					String caller = args.getString(0);
					String callerPwd = args.getString(1);
					String callee = args.getString(2);
					String ip = args.getString(3);
					String port = args.getString(4);
					String roomId = args.getString(5);
					String nname = args.getString(6);

					Log.i("zxk", "caller=" + caller);
					Log.i("zxk", "callee=" + callee);
					Log.i("zxk", "ip=" + ip);
					Log.i("zxk", "port=" + port);
					Log.i("zxk", "roomId=" + roomId);
					

					bundle.putString("caller", caller);
					bundle.putString("callerPwd", callerPwd);
					bundle.putString("callee", callee);
					bundle.putString("ip", ip);
					bundle.putString("port", port);
					bundle.putString("roomId", roomId);
					bundle.putString("nname", nname);
					

					intent.putExtras(bundle);

					// Passing this plugin routes the result to onActivityResult below; request
					// code 1 is not checked there.
					this.cordova.startActivityForResult(this, intent, 1);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			// Reached only for actions other than "exit" and "chat".
			callbackContext.error("err");
			return false;
		} catch (Exception e) {
			Log.e("eeeee", e.getMessage());
			callbackContext.error(e.getMessage());
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // MainActivity.logoutAndClose sets RESULT_OK normally and RESULT_CANCELED after a failed
        // login; every code other than RESULT_OK ends in error("cancel").
        switch (resultCode) {
        case Activity.RESULT_OK:
            Log.i("zxk", "退出AnychatPlugin onActivityResult");

            // A kept NO_RESULT is sent first, then success("succ") gives the final answer on the
            // same callback.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);

            tmpcallback.sendPluginResult(pluginResult);
            tmpcallback.success("succ");
            break;
        default:
            tmpcallback.error("cancel");
            break;
        }
    }


}
