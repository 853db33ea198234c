/*
 * Runs the app's main screen: a WebView that loads the bundled index.html and exposes a Webjs
 * bridge to its scripts as "appShell". Work the page starts, such as photo upload, QR scanning and
 * APK download, comes back through onActivityResult or MyReceiver. Every reply to the page is sent
 * as a Message to Web_layout_hh, which runs a javascript: call on the UI thread. The bridge and
 * this activity share the Webjs fields fileName, downloadId, downloadManager and pathstr, so the
 * bridge must set them before the matching result arrives. The receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.syvador.yyyy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.baidu.idl.face.example.Config;
import com.baidu.idl.face.example.ExampleApplication;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.syvador.yyyy.session.Session;
import com.syvador.yyyy.tool.ContentUriUtil;
import com.syvador.yyyy.tool.JsonB;
import com.syvador.yyyy.tool.PicTool;
import com.syvador.yyyy.tool.WebTool;
import com.syvador.yyyy.tool.Webcc;
import com.syvador.yyyy.tool.Webjs;
import com.jwkj.libzxing.QRCodeManager;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;

public class Main extends Activity {
    public WebView web;
    public SharedPreferences dataPrefs;
    /**
     * Created in onCreate before the bridge, because Webjs is given this handler and posts to it.
     */
    private Web_layout_hh handler;

    /**
     * Built once in onCreate and shown by back(); only its positive button closes the activity.
     */
    private AlertDialog.Builder normalDialog;
    /**
     * Turns message codes into calls on page functions. Because it runs on the main looper,
     * background threads such as the one in uppic can post to it while the WebView is touched only
     * on the UI thread. The WeakReference lets the activity be collected while messages are still
     * queued; those messages are then dropped.
     */
    private static class Web_layout_hh extends Handler {
        private final WeakReference<Main> pageRef;

        public Web_layout_hh(Main page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            Main cz = pageRef.get();
            if (cz == null)
                return;
            switch (msg.what) {
                case Session.WEB_JS_FACELIFE_OK:
                    // obj is the Boolean posted for request 1002, so this expands to
                    // refacelife(true) or refacelife(false).
                    cz.web.loadUrl("javascript:refacelife(" + msg.obj.toString() + ");");
                    break;
                case Session.WEB_JS_OPGC:
                    cz.web.loadUrl("javascript:gcopen();");
                    break;
                case Session.WEB_JS_UPERR:
                    cz.web.loadUrl("javascript:uploaderror();");
                    break;
                case Session.WEB_JS_PICRE:
                    // obj already holds two single-quoted arguments built in uppic; for example,
                    // path p and returned url u give uploadsuccess('p','u').
                    cz.web.loadUrl("javascript:uploadsuccess(" + msg.obj.toString() + ");");
                    break;
                case Session.SETAPKVALUE:
                    // The value is wrapped in single quotes here, so it reaches setDownV as one JS
                    // string.
                    cz.web.loadUrl("javascript:setDownV('" + msg.obj.toString() + "')");
                    break;
                // A scan of 50%off becomes toQRcodePage("50%25off"), and URL decoding turns it
                // back into "50%off" before the script runs.
                case Session.CALLQR:
                    // scanned text passed as a quoted JS literal; % escaped since javascript: URLs get decoded
                    cz.web.loadUrl("javascript:toQRcodePage("
                            + JSONObject.quote(msg.obj.toString()).replace("%", "%25") + ")");
                    break;
            }

        }
    }
    /**
     * The bridge object shared with the page; its fileName, downloadId, downloadManager and
     * pathstr are read back here when results arrive.
     */
    public Webjs wj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_layout);
        //获取文件根目录
        Session.FileRoot = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getParent();
        handler = new Web_layout_hh(this);
        dataPrefs = getSharedPreferences("data", MODE_PRIVATE);
        normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage("您真的要退出吗？");
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        normalDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Permission requests are asynchronous, so the rest of onCreate goes on while any dialog
        // is showing.
        isGrantExternalRW();
        web = findViewById(R.id.web);
        web.setBackgroundColor(0xFFFFFFFF);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);

        // These let scripts in the asset page loaded below read other file URLs and reach other
        // origins.
        web.getSettings().setAllowUniversalAccessFromFileURLs(true);
        web.getSettings().setAllowFileAccessFromFileURLs(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);

        wj = new Webjs(handler, this);
        web.addJavascriptInterface(wj, "appShell");
        web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Replaces the white set above with a transparent background.
        web.setBackgroundColor(0);
        web.getSettings().setSupportMultipleWindows(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setDrawingCacheEnabled(true);
        web.setBackgroundColor(0);
        web.setWebChromeClient(new Webcc(this));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links to other sites, stays inside this WebView
                // instead of opening a browser.
                view.loadUrl(url);
                return true;
            }
        });

        // Loaded after addJavascriptInterface, so appShell exists from the page's first script.
        web.loadUrl("file:///android_asset/index.html#/");


        // One receiver handles both the app's own GB_MAIN broadcast and system download
        // completion.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Session.GB_MAIN);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mr = new MyReceiver();
        registerReceiver(mr, filter);

        // The shared static list is cleared first, so a recreated activity does not append Eye and
        // Mouth again.
        ExampleApplication.livenessList.clear();
        ExampleApplication.livenessList.add(LivenessTypeEnum.Eye);
        ExampleApplication.livenessList.add(LivenessTypeEnum.Mouth);

        // The SDK is set up with license values from Config, then its face config is fetched,
        // given the liveness list and set back.
        FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName);
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        config.setLivenessTypeList(ExampleApplication.livenessList);
        FaceSDKManager.getInstance().setFaceConfig(config);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never navigates web history; it always asks to quit through the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

    protected void back() {
        normalDialog.show();
    }

    private MyReceiver mr;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mr);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 only reloads the page. Request 1002 reports the boolean extra "ifok"
        // through WEB_JS_FACELIFE_OK, and that value is false when no data came back.
        if (requestCode == 1001) {
            web.reload();
        } else if (requestCode == 1002) {
            handler.obtainMessage(Session.WEB_JS_FACELIFE_OK, data != null && data.getBooleanExtra("ifok", false)).sendToTarget();
        } else if (requestCode == Session.IMG_PZ && resultCode == RESULT_OK) {
            // The camera photo at wj.fileName goes through PicTool.picFz and picYs and is then
            // uploaded from the same path, so the upload sends the file as those calls leave it.
            PicTool.picFz(wj.fileName);
            PicTool.picYs(wj.fileName);
            uppic(wj.fileName);
        } else if (requestCode == Session.IMG_CH && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                // The picked content Uri is resolved to a path and copied, and setPicPath gets the
                // copy before wj.fileName is processed and uploaded.
                String path = PicTool.copyPic(ContentUriUtil.getPath(this, data.getData()));
                wj.setPicPath(path);
                PicTool.picFz(wj.fileName);
                PicTool.picYs(wj.fileName);
                uppic(wj.fileName);
            }
        }
        // Every result is also forwarded to QRCodeManager, whatever the request code, even when a
        // branch above has matched.
        QRCodeManager.getInstance().with(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-static inner class, so it can use handler, wj and Main.this.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Session.GB_MAIN:
                    Bundle b = intent.getExtras();
                    // Only obj "callqr" is acted on: its "result" string goes to the page through
                    // CALLQR, and other values are ignored.
                    String obj = b.getString("obj");
                    if ("callqr".equals(obj)) {
                        try {
                            Message mc = new Message();
                            mc.obj = b.getString("result");
                            mc.what = Session.CALLQR;
                            handler.sendMessage(mc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Only the download whose id the bridge stored in wj.downloadId is queried; a
                    // completion for any other id still finds this one, and acts only if it has
                    // finished.
                    query.setFilterById(wj.downloadId);
                    Cursor c = wj.downloadManager.query(query);
                    if (c.moveToFirst()) {
                        // Statuses other than success or failure fall through with no action.
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                File apkFile = new File(wj.pathstr);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(Main.this, "com.syvador.yyyy.fileprovider", apkFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else uri = Uri.fromFile(apkFile);
                                i.setDataAndType(uri, "application/vnd.android.package-archive");
                                startActivity(i);
                                break;
                            case DownloadManager.STATUS_FAILED:
                                Toast.makeText(Main.this, "下载失败", Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }
                    // Closed after the query on both paths, including an empty cursor.
                    c.close();

                    break;
            }
        }
    }


    /**
     * Runs the upload off the main thread and reports only through handler messages. WEB_JS_OPGC
     * is sent first, then either WEB_JS_PICRE or, on any exception, WEB_JS_UPERR.
     */
    private void uppic(final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("path", path);
                    handler.obtainMessage(Session.WEB_JS_OPGC).sendToTarget();


                    // A multipart POST of the file under form field "files", with the remaining
                    // arguments passed as null.
                    JsonB returnjson = WebTool.doPostUploadFile2(Session.rooturl
                                    + "/xcx/login/uploadCardImg.do",
                            "files",
                            new File(path),
                            null,
                            null,
                            null, null);
                    Log.e("json", returnjson.toString());
                    // The path and URL are wrapped in single quotes here because handleMessage
                    // splices obj into the JS call unchanged.
                    handler.obtainMessage(Session.WEB_JS_PICRE, "'" + path + "','" + returnjson.getString("url") + "'").sendToTarget();

                } catch (Exception e) {
                    Log.e("e", e.toString());
                    e.printStackTrace();
                    handler.obtainMessage(Session.WEB_JS_UPERR).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Below Android M, permissions are granted at install, so nothing is done. Otherwise only the
     * first entry of Session.qx not yet granted is requested, with request code index+1, and the
     * rest are not asked for in this call.
     */
    public void isGrantExternalRW() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            for (int i = 0; i < Session.qx.length; i++) {
                if (ActivityCompat.checkSelfPermission(this, Session.qx[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Session.qx[i]}, i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode < Session.qx.length) {
            if (grantResults.length > 0) {
                int sq = grantResults[0];
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
