/*
 * Robolectric tests that drive Main and its JavaScript bridge, registered as appShell, the way the
 * page's script would. They check what reaches the system: started intents and their request
 * codes, permission requests, toasts, dialogs, stored preferences, and the javascript: URLs loaded
 * back into the WebView. Uploads and downloads go to a local HttpServer whose port is written into
 * Session.rooturl, so a test must start its server before it triggers an upload. Background work
 * reports to the page through the main looper, which pageCalls steps one task at a time.
 */
package com.syvador.yyyy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.baidu.idl.face.example.ExampleApplication;
import com.baidu.idl.face.example.FaceLivenessExpActivity;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.sun.net.httpserver.HttpServer;
import com.syvador.yyyy.session.Session;
import com.syvador.yyyy.tool.Webjs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import uploadserver.UploadServer;

/**
 * Native graphics makes Bitmap compress and decode real pixels, which the upload tests need to
 * measure the turned and shrunk pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    /**
     * Holds the server folders and test pictures, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Main main;
    private Webjs appShell;
    /**
     * At most one server per test; stopServer stops it.
     */
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        // FileProvider caches its roots across tests, while each test gets a new files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so access is opened and get(null) reads the shared map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The tests call the bridge object directly, as the page would through appShell.
        appShell = (Webjs) shadowOf(main.web).getJavascriptInterface("appShell");
    }

    @After
    public void stopServer() {
        // A delay of 0 closes at once, freeing the port before the next test.
        if (server != null) server.stop(0);
    }

    @Test
    public void openTheApp() throws Exception {
        // The start page is the bundled index.html at its root hash route.
        assertEquals("file:///android_asset/index.html#/", shadowOf(main.web).getLastLoadedUrl());
        assertSame(main.wj, appShell);
        assertTrue(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent("com.syvador.yyyy.root.maingb")));
        assertTrue(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // Main fills the shared list with eye, then mouth, in that order.
        assertEquals(Arrays.asList(LivenessTypeEnum.Eye, LivenessTypeEnum.Mouth), ExampleApplication.livenessList);
        // With nothing granted, only the write permission is asked for first.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        try (InputStream page = main.getAssets().open("index.html")) {
            String html = new String(page.readAllBytes(), "UTF-8");
            // These are the page functions the app calls through javascript: URLs; the missing
            // name is reported as the failure message.
            for (String function : new String[]{"refacelife", "gcopen", "uploaderror", "uploadsuccess", "setDownV", "toQRcodePage"}) {
                assertTrue(function, html.contains("function " + function + "("));
            }
        }
        // the first permission still missing is the one asked for
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new activity on the same application sees the grant.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(again).getLastRequestedPermission().requestedPermissions);
        // The read request uses code 2.
        assertEquals(2, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Back does not finish at once; it opens a confirmation dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("您真的要退出吗？", shadowOf(dialog).getMessage());
        // The negative button keeps the activity, and idling runs the posted click work.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the positive button finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void alertShowsToast() {
        appShell.alert("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subPagesOpenLoadAndClose() {
        // go_to starts Web for result with code 1000. The started intent carries the URL, which
        // Web loads when built from it.
        appShell.go_to("file:///android_asset/index.html#/one");
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, opened.requestCode);
        Web web = Robolectric.buildActivity(Web.class, opened.intent).setup().get();
        assertEquals("file:///android_asset/index.html#/one", shadowOf(web.web).getLastLoadedUrl());

        // Web loads links in its own view instead of handing them off.
        web.web.getWebViewClient().shouldOverrideUrlLoading(web.web, "file:///android_asset/index.html#/link");
        assertEquals("file:///android_asset/index.html#/link", shadowOf(web.web).getLastLoadedUrl());
        // With no active network, a link gives a toast and is not loaded, so the last URL stays at
        // #/link.
        shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        web.web.getWebViewClient().shouldOverrideUrlLoading(web.web, "file:///android_asset/index.html#/offline");
        assertEquals("网络未连接，请链接网络", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/index.html#/link", shadowOf(web.web).getLastLoadedUrl());

        ((Webjs) shadowOf(web.web).getJavascriptInterface("appShell")).goback();
        assertTrue(web.isFinishing());

        appShell.go_to2("file:///android_asset/index.html#/two");
        IntentForResult second = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, second.requestCode);
        // A result for 1001, even a cancel with no data, reloads the main page once.
        shadowOf(main).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(main.web).getReloadInvocations());
    }

    @Test
    public void faceLivenessAnswersThePage() {
        // toFaceLive starts the liveness screen with code 1002.
        appShell.toFaceLive();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        // This liveness screen sets its result and finishes inside onCreate, so building it is
        // enough.
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, started.intent).setup().get();
        assertTrue(face.isFinishing());
        // Its result goes back to main, and the answer reaches the page as refacelife(false) once
        // the looper runs the posted load.
        shadowOf(main).receiveResult(started.intent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:refacelife(false);", shadowOf(main.web).getLastLoadedUrl());
        // backing out of the liveness screen returns no intent, in Main and in Web
        Web web = Robolectric.buildActivity(Web.class, new Intent().putExtra("http", "file:///android_asset/index.html#/face")).setup().get();
        // Both pages must cope with null data, and each then tells its page refacelife(false).
        for (Activity page : new Activity[]{main, web}) {
            shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:refacelife(false);", shadowOf(web.web).getLastLoadedUrl());
    }

    @Test
    public void sessionValuesAreSharedByPages() {
        // A value set through Main's bridge is read through another Web's bridge, so the store is
        // not kept per bridge.
        appShell.setKV("token", "abc");
        Web web = Robolectric.buildActivity(Web.class, new Intent().putExtra("http", "file:///android_asset/index.html#/kv")).setup().get();
        assertEquals("abc", ((Webjs) shadowOf(web.web).getJavascriptInterface("appShell")).getKV("token"));
    }

    @Test
    public void storedValuesKeepInData() {
        // Before anything is stored, uname and uid are empty and ifautologin is "0". The keys and
        // their order must match exactly.
        assertEquals("{\"uname\":\"\",\"uid\":\"\",\"ifautologin\":\"0\"}", appShell.getUserInfo());
        appShell.setUserInfo("ann", "7", "1");
        appShell.setDb("city", "杭州");
        // setUserInfo and setDb both write the private preferences file named data.
        SharedPreferences data = main.getSharedPreferences("data", Context.MODE_PRIVATE);
        assertEquals("ann", data.getString("uname", null));
        assertEquals("杭州", data.getString("city", null));
        // A new Main reads them back. A key never set gives an empty string, not null.
        Webjs later = Robolectric.buildActivity(Main.class).setup().get().wj;
        assertEquals("杭州", later.getDb("city"));
        assertEquals("", later.getDb("none"));
        assertEquals("{\"uname\":\"ann\",\"uid\":\"7\",\"ifautologin\":\"1\"}", later.getUserInfo());
    }

    @Test
    public void pictureAsBase64() throws Exception {
        File file = new File(Session.FileRoot, "p.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, (byte) 250});
        // The bytes 1, 2, 3 encode as AQID, and the lone 0xFA gives +g plus two padding signs.
        // trim drops any line break the encoder may add.
        assertEquals("AQID+g==", appShell.getB64(file.getPath()).trim());
        // An empty path and a missing file both give null.
        assertNull(appShell.getB64(""));
        assertNull(appShell.getB64(new File(Session.FileRoot, "missing.jpg").getPath()));
        // files outside the pictures folder, such as the app's own stored values, stay private
        appShell.setDb("k", "v");
        File data = new File(main.getDataDir(), "shared_prefs/data.xml");
        // The file exists, so the null below comes from its place outside FileRoot, not from
        // absence.
        assertTrue(data.exists());
        assertNull(appShell.getB64(data.getPath()));
    }

    @Test
    public void versionFromManifest() {
        // Version code 1 and name 1.0 come from the manifest.
        assertEquals(1, appShell.getVersionInfo());
        assertEquals("1.0", appShell.getVersionName());
    }

    @Test
    public void networkType() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The answer is the active network's type, or -1 when there is none.
        assertEquals(cm.getActiveNetworkInfo().getType(), appShell.getConnectedType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, appShell.getConnectedType());
    }

    @Test
    public void systemInfo() throws Exception {
        JSONObject info = new JSONObject(appShell.getSysInfo());
        // The first line of the host's /proc/meminfo is MemTotal in kB. It is divided by 1024*1024
        // and rounded up to whole units: 8000000 kB gives 7.63, so 8.
        long kb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1]);
        assertEquals((int) Math.ceil(kb / (1024.0 * 1024.0)), info.getInt("sysMemory"));
        // Free memory can never exceed the total.
        assertTrue(info.getDouble("totalMemory") >= info.getDouble("freeMemory"));
    }

    @Test
    public void openInBrowser() {
        // openurl hands the URL to ACTION_VIEW.
        appShell.openurl("https://example.org/help");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
    }

    @Test
    public void qrScanReachesEveryPage() {
        // Without camera permission, scannQR only asks for it.
        appShell.scannQR();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Web is open before the scan, so both pages exist when the answer arrives.
        Web web = Robolectric.buildActivity(Web.class, new Intent().putExtra("http", "file:///android_asset/index.html#/qr")).setup().get();
        appShell.scannQR();
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scan text a"b%c reaches every open page escaped: the quote gets a backslash and %
        // becomes %25, so URL decoding of the javascript: URL gives back the original text.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b%c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:toQRcodePage(\"a\\\"b%25c\")", shadowOf(main.web).getLastLoadedUrl());
        assertEquals("javascript:toQRcodePage(\"a\\\"b%25c\")", shadowOf(web.web).getLastLoadedUrl());
    }

    @Test
    public void photoUploadTurnsShrinksAndPosts() throws Exception {
        File stored = startServer();
        // The first toPZ only asks for the camera.
        appShell.toPZ();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        appShell.toPZ();
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The camera is started with request code 600.
        assertEquals(600, camera.requestCode);
        // fileName is set before the camera opens: a yyyy-MM-dd folder under FileRoot and P,
        // digits, .jpg.
        assertTrue(appShell.fileName, appShell.fileName.matches(Pattern.quote(Session.FileRoot) + "/\\d{4}-\\d\\d-\\d\\d/P\\d+\\.jpg"));
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through the app's FileProvider authority.
        assertEquals("com.syvador.yyyy.fileprovider", output.getAuthority());
        // The test acts as the camera: it writes a 2400x1600 JPEG tagged ROTATE_90 into that Uri,
        // then answers RESULT_OK with no data.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(turnedPicture(2400, 1600).toPath()));
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The upload is turned and shrunk: 2400x1600 turned is 1600x2400, stored as 1000x1500, the
        // same 2:3 ratio.
        assertUploaded(main.web, appShell.fileName, stored, 1000, 1500);
    }

    @Test
    public void galleryUploadTurnsTheUploadedCopy() throws Exception {
        File stored = startServer();
        appShell.toCH();
        // Without storage permission, toCH asks with code 99999 and starts no picker.
        assertEquals(99999, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        appShell.toCH();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(601, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        byte[] jpeg = Files.readAllBytes(turnedPicture(300, 200).toPath());
        ContentValues picked = new ContentValues();
        picked.put(MediaStore.MediaColumns.DISPLAY_NAME, "pick.jpg");
        picked.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Inserting through MediaStore makes the picker's answer a content: Uri, unlike the file:
        // Uri used for the upload error.
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked);
        try (OutputStream out = main.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // 300x200 turned gives 200x300 and is not shrunk.
        assertUploaded(main.web, appShell.fileName, stored, 200, 300);
    }

    @Test
    public void uploadErrorReachesThePage() throws Exception {
        // Port 0 picks a free port. Every request gets 500 with no body (-1), so the page must get
        // gcopen, then uploaderror.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        Session.rooturl = "http://127.0.0.1:" + server.getAddress().getPort();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        appShell.toCH();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(turnedPicture(300, 200))));
        assertEquals(Arrays.asList("javascript:gcopen();", "javascript:uploaderror();"), pageCalls(main.web, "javascript:upload"));
    }

    @Test
    public void updateByDownloadManager() throws Exception {
        // Without storage permission, upAPK asks with code 9996.
        appShell.upAPK("http://localhost/ZY.apk");
        assertEquals(9996, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        appShell.upAPK("http://localhost/ZY.apk");
        // While installs from unknown sources are not allowed, upAPK opens that settings screen
        // instead of downloading.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);

        ShadowDownloadManager.ShadowRequest request;
        // the progress thread's query waits until the test has set the download's state
        synchronized (ShadowDownloadManager.class) {
            appShell.upAPK("http://localhost/ZY.apk");
            request = shadowOf(shadowOf(appShell.downloadManager).getRequest(appShell.downloadId));
            // Both sizes are 4096, so the one report the page gets reads '4096,4096'.
            request.setTotalSize(4096);
            request.setBytesSoFar(4096);
        }
        assertEquals("开始更新", ShadowToast.getTextOfLatestToast());
        // This is the same ZY.apk path that WebTool.apkdown writes.
        assertEquals(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ZY.apk").getPath(),
                request.getDestination().getPath());
        assertEquals(Arrays.asList("javascript:setDownV('4096,4096')"), pageCalls(main.web, "javascript:setDownV"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is handled on the main looper, hence the idle. A successful
        // status leads to an install intent whose content Uri maps the external Download folder
        // through the FileProvider.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("content://com.syvador.yyyy.fileprovider/files/Download/ZY.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A failed status gives a toast instead of an install.
        request.setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateByDirectDownload() throws Exception {
        File stored = startServer();
        // The server serves any file in its folder at /files/NAME.
        Files.write(new File(stored, "new.apk").toPath(), "PK apk".getBytes("UTF-8"));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // upAPK_old downloads directly and then starts the install. Reading the intent's Uri must
        // give back the served bytes.
        appShell.upAPK_old(Session.rooturl + "/files/new.apk");
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream apk = main.getContentResolver().openInputStream(install.getData())) {
            assertEquals("PK apk", new String(apk.readAllBytes(), "UTF-8"));
        }
    }

    private File startServer() throws Exception {
        File stored = tmp.newFolder();
        // Port 0 lets the system choose; rooturl then points at the chosen port.
        server = UploadServer.start(0, stored);
        Session.rooturl = "http://127.0.0.1:" + server.getAddress().getPort();
        return stored;
    }

    /** A JPEG whose EXIF orientation says: turn 90°. */
    private File turnedPicture(int width, int height) throws Exception {
        File file = tmp.newFile();
        // The pixels stay width by height; only the EXIF tag written below says to turn them.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file with the new orientation.
        exif.saveAttributes();
        return file;
    }

    private void assertUploaded(WebView web, String path, File stored, int width, int height) throws Exception {
        List<String> calls = pageCalls(web, "javascript:upload");
        File[] kept = stored.listFiles();
        // Exactly one stored file means exactly one upload.
        assertEquals(1, kept.length);
        // The page gets gcopen, then uploadsuccess with the local path and the server URL of the
        // stored file.
        assertEquals(Arrays.asList("javascript:gcopen();", "javascript:uploadsuccess('" + path + "','"
                + Session.rooturl + "/files/" + kept[0].getName() + "');"), calls);
        Bitmap uploaded = BitmapFactory.decodeFile(kept[0].getPath());
        assertEquals(width, uploaded.getWidth());
        assertEquals(height, uploaded.getHeight());
    }

    /** The javascript: URLs the page gets, one main-looper task at a time, until one starts with last. */
    private static List<String> pageCalls(WebView web, String last) throws Exception {
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // seen starts at the URL already loaded, so only new loads are recorded. A load that
        // repeats the previous URL goes unseen.
        String seen = shadowOf(web).getLastLoadedUrl();
        long end = System.currentTimeMillis() + 20000;
        // Stops at the 20-second deadline or once the newest recorded URL starts with last.
        while (System.currentTimeMillis() < end && (calls.isEmpty() || !calls.get(calls.size() - 1).startsWith(last))) {
            // An idle looper may still get tasks from a background thread, so the loop sleeps
            // instead of giving up.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                // Running one task at a time catches each load in turn; running them all could
                // hide earlier loads behind the last one.
                looper.runOneTask();
            }
            if (!shadowOf(web).getLastLoadedUrl().equals(seen)) {
                seen = shadowOf(web).getLastLoadedUrl();
                calls.add(seen);
            }
        }
        // On timeout it returns what it saw, so the caller's assertion fails showing that list.
        return calls;
    }
}
