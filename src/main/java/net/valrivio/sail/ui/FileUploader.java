/*
 * Uploads a file to the upload server as a hand-built multipart/form-data POST, with one shared
 * post method writing the parts, checking the HTTP status and parsing the JSON reply. uploadLog
 * runs on its own thread and only logs failures, while uploadUserFile blocks its caller and turns
 * every failure into a null URL.
 */
package net.valrivio.sail.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.ApiServers;

import org.json.JSONObject;

/**
 * Uploads to the file server with a multipart/form-data POST:
 * - {server}/upload?prefix=<prefix>: part "file" (an image or a voice clip, filed under the prefix);
 *   the reply is JSON {"result":"ok","url":<public url>}.
 * - {server}/upload_log: part "user_id" and part "file" (the kept error log as log.txt, text/plain);
 *   the reply is JSON {"result":"ok"}.
 * {server} is ApiServers.server(UPLOAD_SERVER).
 */
public class FileUploader {
    /**
     * Base address given to ApiServers.server; the result prefixes every request path.
     */
    private static final String UPLOAD_SERVER = "https://upload.service.example";
    /**
     * Separates the parts of each request; the body ends with this value between "--" and "--".
     */
    private static final String BOUNDARY = "----SailUploadBoundary7d8a9c";

    /**
     * Sends the kept error log on a background thread. Nothing is sent when the log is empty.
     */
    public static void uploadLog() {
        new Thread() {
            @Override
            public void run() {
                // An empty history ends the thread before any connection is opened.
                String log = Logger2.takeHistory();
                if (log.length() == 0) {
                    return;
                }
                try {
                    // The user id goes in a separate user_id part as a decimal string.
                    String userId = Long.toString(UserPrefs.getInstance().getUserId());
                    post("/upload_log", userId, "log.txt", "text/plain; charset=utf-8", log.getBytes("UTF-8"));
                } catch (Exception e) {
                    Logger2.log("log upload failed: " + e);
                }
            }
        }.start();
    }

    /**
     * Blocks until the upload ends. Returns the public URL, or null on any failure.
     */
    public static String uploadUserFile(File file) {
        return uploadUserFile(file, "user");
    }

    public static String uploadUserFile(File file, String prefix) {
        try {
            byte[] data = readFile(file);
            // The file part always uses application/octet-stream and the file's own name, whether
            // it is an image or an audio clip.
            JSONObject reply = post("/upload?prefix=" + prefix, null, file.getName(), "application/octet-stream", data);
            if (!"ok".equals(reply.optString("result"))) {
                return null;
            }
            // A missing or empty url is treated as a failure, so callers only need to check for
            // null.
            String url = reply.optString("url", null);
            return (url == null || url.length() == 0) ? null : url;
        } catch (Exception e) {
            // Read errors, a non-200 status and unparsable JSON all end here and give null.
            Logger2.logError(e);
            return null;
        }
    }

    private static byte[] readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static JSONObject post(String path, String userId, String fileName, String contentType,
                                   byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiServers.server(UPLOAD_SERVER) + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            // Covers the wait for the reply after the whole body has been written.
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            OutputStream out = conn.getOutputStream();
            // Only the log upload passes a user id; that part must come before the file part.
            if (userId != null) {
                out.write(("--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"user_id\"\r\n\r\n"
                        + userId + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            // The leading CRLF ends the file data; the trailing "--" marks the last part.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            // The body must be complete before getResponseCode sends the request and reads the
            // answer.
            out.close();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Thrown so that uploadUserFile returns null and uploadLog only logs the code.
                throw new IllegalStateException("upload " + path + " failed: " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            // Runs on success and on any exception, so the connection is released in both cases.
            conn.disconnect();
        }
    }
}
