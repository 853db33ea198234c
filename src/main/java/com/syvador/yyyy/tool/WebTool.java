/*
 * Sends and fetches files over HttpURLConnection. The upload posts one file as a single
 * multipart/form-data part and parses the JSON answer. The download streams a URL's body into a
 * fixed file in the app's external Download folder. Both move bytes through the same 8 KB copy
 * loop, and neither keeps state between calls.
 */
package com.syvador.yyyy.tool;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTool {
    /**
     * Posts file as multipart/form-data under the field name to url and returns the server's JSON
     * answer. The four extras are null at every call and mean none. Throws when the post fails.
     */
    public static JsonB doPostUploadFile2(String url, String name, File file,
                                          Object extra1, Object extra2, Object extra3, Object extra4) throws Exception {
        // The same boundary string must appear in the Content-Type header, before the part and in
        // the closing delimiter, or the server cannot split the body.
        String boundary = "----yyyy" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Getting the output stream connects, so the method, doOutput and the header have to
            // be set before this line.
            OutputStream out = conn.getOutputStream();
            // Part header: two dashes and the boundary, the field name and the file's bare name, a
            // content type, then a blank line (CRLF CRLF) before the raw bytes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            copy(in, out);
            in.close();
            // The leading CRLF ends the file's bytes, and the trailing two dashes mark the last
            // part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Reading the response code waits for the server. Any status but 200, including other
            // 2xx codes, throws, and the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + conn.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(conn.getInputStream(), answer);
            // The whole answer is buffered in memory and decoded as UTF-8 before JsonB parses it.
            return new JsonB(answer.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads url into ZY.apk in the app's external Download folder and returns its absolute
     * path.
     */
    public static String apkdown(String url, Context page) {
        // The name is fixed, so each download overwrites the last one.
        File file = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ZY.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            copy(in, out);
            out.close();
            in.close();
            conn.disconnect();
        } catch (Exception e) {
            // Any failure is only printed, and the same path is still returned.
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Loops until read gives -1, writing only the bytes read each time. It closes neither stream,
     * so callers must close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
