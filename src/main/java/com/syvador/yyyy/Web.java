/*
 * Shows a page whose URL comes from the Serializable intent extra "http", using the same appShell
 * bridge and handler scheme as Main. Replies to the page are sent as Messages to Web_layout_hh,
 * which runs javascript: calls on the UI thread. Photo upload and the CALLQR broadcast follow the
 * same path as in Main. Unlike Main, links are followed only while a network is available, the
 * receiver listens to GB_MAIN alone, and there is no exit dialog, permission request, download
 * handling or face SDK setup.
 */
package com.syvador.yyyy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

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

public class Web extends Activity {
    public WebView web;
    private Webjs wj;
    public SharedPreferences dataPrefs;
    private Web_layout_hh handler;
    /**
     * The same dispatch as in Main, except that SETAPKVALUE has no case here, so such messages are
     * dropped.
     */
    private static class Web_layout_hh extends Handler {
        private final WeakReference<Web> pageRef;

        public Web_layout_hh(Web page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            Web cz = pageRef.get();
            if (cz == null)
                return;
            switch (msg.what) {
                case Session.WEB_JS_FACELIFE_OK:
                    // obj is the Boolean from request 1002, giving refacelife(true) or
                    // refacelife(false).
                    cz.web.loadUrl("javascript:refacelife(" + msg.obj.toString() + ");");
                    break;
                case Session.WEB_JS_OPGC:
                    cz.web.loadUrl("javascript:gcopen();");
                    break;
                case Session.WEB_JS_UPERR:
                    cz.web.loadUrl("javascript:uploaderror();");
                    break;
                case Session.WEB_JS_PICRE:
                    // obj is the pre-quoted pair from uppic; for example, path p and url u give
                    // uploadsuccess('p','u').
                    cz.web.loadUrl("javascript:uploadsuccess(" + msg.obj.toString() + ");");
                    break;
                case Session.CALLQR:
                    // scanned text passed as a quoted JS literal; % escaped since javascript: URLs get decoded
                    cz.web.loadUrl("javascript:toQRcodePage("
                            + JSONObject.quote(msg.obj.toString()).replace("%", "%25") + ")");
                    break;
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_layout);
        // Must exist before Webjs is constructed below, which receives it.
        handler = new Web_layout_hh(this);
        dataPrefs = getSharedPreferences("data", MODE_PRIVATE);
        web = findViewById(R.id.web);
        web.setBackgroundColor(0xFFFFFFFF);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowUniversalAccessFromFileURLs(true);
        web.getSettings().setAllowFileAccessFromFileURLs(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wj = new Webjs(handler, this);
        // Added before the first loadUrl, so the page's scripts can call appShell from the start.
        web.addJavascriptInterface(wj, "appShell");
        web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Replaces the white set above with a transparent background.
        web.setBackgroundColor(0);
        web.setWebChromeClient(new Webcc(this));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked on each navigation: with no active, available network, the link is not
                // loaded and a toast is shown. Returning true in both cases keeps every link
                // inside this WebView.
                ConnectivityManager cmr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cmr.getActiveNetworkInfo();
                if (info != null && info.isAvailable())
                    view.loadUrl(url);
                else
                    Toast.makeText(Web.this, "网络未连接，请链接网络", Toast.LENGTH_SHORT)
                            .show();
                return true;
            }
        });
        // The starting intent must carry a String under "http"; any other type fails this cast.
        web.loadUrl((String) getIntent().getSerializableExtra("http"));
        // Only GB_MAIN is registered, which is why onReceive below does not check the action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Session.GB_MAIN);
        mr = new MyReceiver();
        registerReceiver(mr, filter);
    }

    private MyReceiver mr;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mr);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            web.reload();
        } else if (requestCode == 1002) {
            handler.obtainMessage(Session.WEB_JS_FACELIFE_OK, data != null && data.getBooleanExtra("ifok", false)).sendToTarget();
        } else if (requestCode == Session.IMG_PZ && resultCode == RESULT_OK) {
            PicTool.picFz(wj.fileName);
            PicTool.picYs(wj.fileName);
            uppic(wj.fileName);
        } else if (requestCode == Session.IMG_CH && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                // The picked content Uri is resolved and copied, and setPicPath gets the copy
                // before wj.fileName is processed and uploaded.
                String path = PicTool.copyPic(ContentUriUtil.getPath(this, data.getData()));
                wj.setPicPath(path);
                PicTool.picFz(wj.fileName);
                PicTool.picYs(wj.fileName);
                uppic(wj.fileName);
            }
        }
        // All results are forwarded to QRCodeManager regardless of request code.
        QRCodeManager.getInstance().with(this).onActivityResult(requestCode, resultCode, data);
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // Only obj "callqr" leads to a CALLQR message carrying the "result" string; other
            // values are ignored.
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
        }
    }

    /**
     * Same flow as in Main: WEB_JS_OPGC first, then WEB_JS_PICRE with "'path','url'", or
     * WEB_JS_UPERR on any exception, which is not logged here.
     */
    private void uppic(final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(Session.WEB_JS_OPGC).sendToTarget();
                    JsonB returnjson = WebTool.doPostUploadFile2(
                                    Session.rooturl + "/xcx/login/uploadCardImg.do",
                            "files",
                            new File(path),
                            null,
                            null,
                            null, null);
                    Log.e("json", returnjson.toString());
                    handler.obtainMessage(Session.WEB_JS_PICRE, "'" + path + "','" + returnjson.getString("url") + "'").sendToTarget();
                } catch (Exception e) {
                    handler.obtainMessage(Session.WEB_JS_UPERR).sendToTarget();
                }
            }
        }.start();
    }
}
