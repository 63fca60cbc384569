/*
 * A Cordova plugin that, for the "unzip" action, puts a bundled zip archive into the app's
 * files/files folder, removes the earlier extracted folder, and unpacks the archive there. execute
 * answers at once with a kept-open empty result, then runs unzipSync on Cordova's thread pool.
 * unzipSync reports progress through callback as a JSON object whose progress key goes 0, 20,
 * optionally 40, then 100. Any exception ends the run with an ERROR result that has no payload.
 */
package com.elvora.file;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileOperationPlugin extends CordovaPlugin {
    public static final String ZIP_NAME = "farmer.zip";
    /**
     * Name of the folder under files/files that is deleted before each unpack.
     */
    public static final String ZIP_DIR_NAME = "farmer";
    public static final String FILES = "files";
    public static final String PROGRESS = "progress";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("unzip".equals(action)) {
            //一直回调
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            // Keeping the callback lets the later progress results reach the same JavaScript
            // callback; without it Cordova would release the callback after this first result.
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);

            // The copy and unzip run off the WebView thread, so a large archive does not block it.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    unzipSync(args, callbackContext, cordova.getActivity());
                }
            });

            return true;
        }
        // Other actions go to the base class, which by default returns false, so Cordova reports
        // them as invalid.
        return super.execute(action, args, callbackContext);

    }

    /**
     * 解压Zip到files目录
     * Calls run one at a time, as each deletes and unpacks the same folder.
     */
    private synchronized void unzipSync(JSONArray args, CallbackContext callbackContext, Context context) {
        try {
            // One object is reused, so each put overwrites the previous progress value.
            JSONObject json = new JSONObject();
            json.put(PROGRESS, 0);
            callback(PluginResult.Status.OK, json, callbackContext);
            //从assets目录复制zip文件到files文件夹
            String srcZipFile = context.getFilesDir() + File.separator + FILES + File.separator + ZIP_NAME;
            FileOperationUtil.assets2Files(context, srcZipFile, ZIP_NAME);
            json.put(PROGRESS, 20);
            callback(PluginResult.Status.OK, json, callbackContext);

            //删除farmer文件目录
            String outZipDir = context.getFilesDir() + File.separator + FILES + File.separator + ZIP_DIR_NAME;
            File fileDir = new File(outZipDir);
            // On a first run the folder is absent and 40 is never sent, so progress jumps from 20
            // to 100.
            if (fileDir.exists()) {
                FileOperationUtil.deleteFile(fileDir);
                json.put(PROGRESS, 40);
                callback(PluginResult.Status.OK, json, callbackContext);
            }
            //解压farmer.zip文件
            String outDir = context.getFilesDir() + File.separator + FILES;

            FileOperationUtil.UnZipFolder(srcZipFile, outDir);

            json.put(PROGRESS, 100);
            callback(PluginResult.Status.OK, json, callbackContext);
        } catch (Exception e) {
            e.printStackTrace();
            // A null object makes callback send a status-only result.
            callback(PluginResult.Status.ERROR, null, callbackContext);
        }
    }

    /**
     * 回调进度
     */
    private void callback(PluginResult.Status status, JSONObject json, CallbackContext callbackContext) {
        PluginResult r;
        if (json != null) {
            r = new PluginResult(status, json);
        } else {
            r = new PluginResult(status);
        }
        // Every result keeps the callback, the final 100 and ERROR included.
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
    }
    private void toast(final Context context, final String msg) {
        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread, so this worker thread gets its own
                // message queue before showing it, then loops to process it.
                Looper.prepare();
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
    }
}
