/*
 * JavaScript bridge that a WebView page calls to drive the hosting Activity: it opens other
 * screens, the camera, the gallery and a QR scanner under fixed request codes, and stores strings
 * either in the in-memory Session.jsonmap or in the "data" SharedPreferences. It also reports
 * version, network and memory figures, mostly as numbers or JSON strings. Several methods only
 * request a missing permission and return, so the page must call them again once it is granted.
 * upAPK sets downloadManager, downloadId and ifend before it starts progressRunnable on a new
 * thread, which polls that download and posts progress to handler.
 */
package com.syvador.yyyy.tool;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.baidu.idl.face.example.FaceLivenessExpActivity;
import com.syvador.yyyy.Web;
import com.syvador.yyyy.session.Session;
import com.jwkj.libzxing.OnQRCodeScanCallback;
import com.jwkj.libzxing.QRCodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Webjs {

    /**
     * Hosting activity; used as the Context, to start activities for results and to request
     * permissions.
     */
    private Activity page;
    /**
     * Private "data" preferences that hold both the user fields and any key written through setDb.
     */
    private SharedPreferences dataPrefs;
    /**
     * Target path of the latest picture, set by toPZ before the camera starts or by setPicPath
     * after a gallery pick.
     */
    public String fileName; //通过拍照获取文件名字
    /**
     * Absolute path of the APK that upAPK downloads.
     */
    public String pathstr;
    /**
     * Receives the Session.SETAPKVALUE progress messages posted from the polling thread.
     */
    private Handler handler;

    public Webjs(Handler handler, Activity page) {
        this.handler = handler;
        this.page = page;
        dataPrefs = page.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void alert(String message) {
        Toast.makeText(page, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as go_to2 apart from request code 1000 versus 1001, which lets the activity result tell
     * the two callers apart.
     */
    @JavascriptInterface
    public void go_to(String url) {
        Intent intent = new Intent();
        intent.putExtra("http", url);
        intent.setClass(page, Web.class);
        page.startActivityForResult(intent, 1000);
    }

    @JavascriptInterface
    public void go_to2(String url) {
        Intent intent = new Intent();
        intent.putExtra("http", url);
        intent.setClass(page, Web.class);
        page.startActivityForResult(intent, 1001);
    }

    /**
     * The liveness screen's result comes back under request code 1002.
     */
    @JavascriptInterface
    public void toFaceLive() {
        Intent intent = new Intent();
        intent.setClass(page, FaceLivenessExpActivity.class);
        page.startActivityForResult(intent, 1002);
    }

    /**
     * Session.jsonmap is reached through the class, so every Webjs instance shares these values.
     */
    @JavascriptInterface
    public void setKV(String k, String v) {
        Session.jsonmap.put(k, v);
    }

    @JavascriptInterface
    public String getKV(String k) {
        // Returns null when the key was never set.
        return Session.jsonmap.get(k);
    }

    @JavascriptInterface
    public void goback() {
        page.finish();
    }

    @JavascriptInterface
    public void toPZ() {
        // Without camera permission this only requests it under code 99999; no photo is taken on
        // this call.
        if (ActivityCompat.checkSelfPermission(page, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.CAMERA}, 99999);
        } else {
            //调用相机
            //调用相机拍摄  
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Photos go into one folder per day, named yyyy-MM-dd under Session.FileRoot, which is
            // created if missing.
            String rootpath = Session.FileRoot + "/" + dateFormat.format(new Date());
            File parent = new File(rootpath);
            if (!parent.exists()) parent.mkdirs();

            // The path is stored before launch because the camera writes to it and reports back
            // only under Session.IMG_PZ.
            fileName = rootpath + "/P" + System.currentTimeMillis() + ".jpg";
            File outputImage = new File(fileName);
            Intent takePhoto = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri imageUri;
            //大于7.0使用此方法，否则报错FileUriExposedException
            if (Build.VERSION.SDK_INT >= 24) {
                takePhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match the FileProvider authority configured for the
                // app, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(page, "com.syvador.yyyy.fileprovider", outputImage);
            } else {
                imageUri = Uri.fromFile(outputImage);
            }
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            takePhoto.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            page.startActivityForResult(takePhoto, Session.IMG_PZ);
        }
    }

    @JavascriptInterface
    public String getB64(String filestr) {
        //只读取图片目录(Session.FileRoot)里的文件
        try {
            // Canonical paths resolve ".." and links, and the appended separator blocks sibling
            // folders: with root /a/img, the file /a/img2/x.jpg gives "/a/img2/x.jpg", which does
            // not start with "/a/img/", so null is returned.
            if (!new File(filestr).getCanonicalPath().startsWith(new File(Session.FileRoot).getCanonicalPath() + File.separator)) return null;
        } catch (Exception e) {
            // A null argument makes new File throw, which also ends up here and returns null.
            return null;
        }
        return PicTool.imageToBase64(filestr);
    }

    @JavascriptInterface
    public int getVersionInfo() {
        try {
            PackageManager pm = page.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(page.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @JavascriptInterface
    public String getVersionName() {
        // Returns "Beta" when the package lookup fails.
        try {
            PackageManager pm = page.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(page.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Beta";
    }

    @JavascriptInterface
    public void upAPK_old(String url) {
        // Storage permission is requested under code 9996, and the method returns so the update
        // has to be started again.
        if (ActivityCompat.checkSelfPermission(page, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9996);
            return;
        }

        // Strictly greater than O, so the unknown-sources check runs only from API 27 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
//8.0权限管理
            boolean b = page.getPackageManager().canRequestPackageInstalls();
            if (b) {
            } else {
                // Opens this package's unknown-sources settings and stops; the page must call
                // again after the user allows it.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + page.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                page.startActivity(intent);
                return;
            }
        }


        // The installer is opened on whatever path WebTool.apkdown returns.
        String apkpath = WebTool.apkdown(url, page);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File apkFile = new File(apkpath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 适配Android 7.0文件权限，这里需要借助文件提供者
            uri = FileProvider.getUriForFile(page, "com.syvador.yyyy.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        page.startActivity(intent);
    }

    public DownloadManager downloadManager;
    public long downloadId;
    private boolean ifend = false;

    @JavascriptInterface
    public void upAPK(String url) {
        // Same permission and install gates as upAPK_old, but the download goes through the system
        // DownloadManager.
        if (ActivityCompat.checkSelfPermission(page, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9996);
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) { //8.0权限管理
            boolean b = page.getPackageManager().canRequestPackageInstalls();
            if (b) {
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + page.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                page.startActivity(intent);
                return;
            }
        }

        DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(url));//通过url设置下载地址
        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);//在通知栏中显示，默认就是显示的
        mRequest.setTitle("蓝海课堂");
        mRequest.setDescription("新版下载中...");
        mRequest.setVisibleInDownloadsUi(true);
        // Fixed name ZY.apk in the app's external downloads folder; an old copy is deleted so the
        // new download lands at the same path.
        File file = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ZY.apk");
        if (file.exists()) file.delete();
        mRequest.setDestinationUri(Uri.fromFile(file));
        // Kept so a later install step can find the file.
        pathstr = file.getAbsolutePath();

//加入下载队列
        downloadManager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            // The returned id is the only link the poller has to this download.
            downloadId = downloadManager.enqueue(mRequest);
//使用唯一标识符downloadId来开启下载
            Toast.makeText(page, "开始更新", Toast.LENGTH_SHORT).show();
            // Reset before the thread starts, otherwise a finished earlier download would make the
            // new loop exit at once.
            ifend = false;

            //启动线程查询进度
            new Thread(progressRunnable).start();
        }
    }


    /**
     * Every 3 seconds it queries the download by id and posts "downloaded,total", for example
     * "5242880,10485760" at the halfway point of a 10 MB file.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            while (!ifend) {
                //查询进度
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    //下载完成或失败都结束查询
                    if (downloadedBytes == totalSize || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {

                        ifend = true;
                    }
                    // Sent even on the last pass, so the handler also gets the final byte counts.
                    handler.obtainMessage(Session.SETAPKVALUE, downloadedBytes + "," + totalSize).sendToTarget();

                } else {
                    //下载已取消或已删除
                    ifend = true;
                }
                // Closed on every pass because a new cursor is opened each time.
                cursor.close();
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
            }
        }

    };

    @JavascriptInterface
    public void toCH() {
        if (ActivityCompat.checkSelfPermission(page, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The gallery result arrives under Session.IMG_CH; without storage permission only the
            // request is made.
            ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99999);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            page.startActivityForResult(intent, Session.IMG_CH);
        }
    }


    @JavascriptInterface
    public int getConnectedType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();//如果无网络连接有效就返回-1吧
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return -1;
        }
        // Returns a ConnectivityManager type constant such as TYPE_MOBILE (0) or TYPE_WIFI (1), or
        // -1 when nothing usable is connected.
        return activeNetInfo.getType();//判断网络类型
    }

    @JavascriptInterface
    public void setUserInfo(String uname, String uid, String ifautologin) {
        SharedPreferences.Editor edit = dataPrefs.edit();
        edit.putString("uname", uname);
        edit.putString("uid", uid);
        edit.putString("ifautologin", ifautologin);
        // commit writes synchronously, so a getUserInfo call right after sees the new values.
        edit.commit();
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Missing fields default to "" and "0"; if put throws, the fields added so far are still
        // returned.
        JsonB rj = new JsonB();
        try {
            rj.put("uname", dataPrefs.getString("uname", ""));
            rj.put("uid", dataPrefs.getString("uid", ""));
            rj.put("ifautologin", dataPrefs.getString("ifautologin", "0"));
        } catch (Exception e) {

        }
        return rj.toString();
    }

    @JavascriptInterface
    public void setDb(String k, String v) {
        SharedPreferences.Editor edit = dataPrefs.edit();
        edit.putString(k, v);
        edit.commit();
    }

    @JavascriptInterface
    public String getDb(String k) {
        // Returns "" for a missing key.
        return dataPrefs.getString(k, "");
    }


    @JavascriptInterface
    public String getSysInfo() {
        JsonB js = new JsonB();
        // 任一步失败即返回已收集的信息
        try {
            //总内存
            String path = "/proc/meminfo";
            FileReader fr = new FileReader(path);
            BufferedReader br = new BufferedReader(fr, 8192);
            // The first /proc/meminfo line is "MemTotal: N kB", so token 1 is the size in kB.
            String subMemoryLine = br.readLine().split("\\s+")[1];
            br.close();
            if (subMemoryLine != null) {
                // Converts kB to GB and rounds up: 3809844 / 1048576 is about 3.63, so sysMemory
                // is 4.
                Float m = (Float.valueOf(subMemoryLine) / (1024f * 1024f));
                js.put("sysMemory", (int) (Math.ceil(m)));
            }
            //硬件信息

            long memory = Runtime.getRuntime().totalMemory();
            // These are the JVM heap's current size and free part in MB, sent as strings, for
            // example 16777216 bytes gives "16.0".
            float total = (float) (memory * 1.000 / (1024 * 1024));
            memory = Runtime.getRuntime().freeMemory();
            float freemem = (float) (memory * 1.000 / (1024 * 1024));
            js.put("totalMemory", total + "");
            js.put("freeMemory", freemem + "");
        } catch (Exception e2) {

        }

        return js.toString();

    }

    /**
     * Not exposed to JavaScript; the activity passes the picked path, and fileName becomes the
     * path that PicTool.copyPic returns.
     */
    public void setPicPath(String path) {
        fileName = PicTool.copyPic(path);
    }

    @JavascriptInterface
    public void scannQR() {
        if (ActivityCompat.checkSelfPermission(page, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.CAMERA}, 99999);
        } else {
            // The scan result is broadcast with action Session.GB_MAIN, tagged obj "callqr";
            // errors are ignored and a cancel is only logged.
            QRCodeManager.getInstance().with(page).setReqeustType(0).scanningQRCode(new OnQRCodeScanCallback() {
                @Override
                public void onCompleted(String result) {
                    Intent intent = new Intent();
                    intent.putExtra("obj", "callqr");
                    intent.putExtra("result", result);
                    intent.setAction(Session.GB_MAIN);
                    page.sendBroadcast(intent);
                }

                @Override
                public void onError(Throwable errorMsg) {

                }

                @Override
                public void onCancel() {
                    Log.e("out", "out");
                }
            });
        }
    }

    @JavascriptInterface
    public void openurl(String url) {
        // Any app that handles ACTION_VIEW for this Uri can open it; no new-task flag is needed
        // because page is an Activity.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        page.startActivity(it);
    }

}
