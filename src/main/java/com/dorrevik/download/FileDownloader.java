/*
 * Fetches a URL with a plain HttpURLConnection and writes the body straight to path, returning
 * true only after a 200 answer and a complete copy.
 */
package com.dorrevik.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a file, blocking; call it off the main thread. */
public class FileDownloader {

    /** True when url was saved to path in full. */
    public boolean download(String url, String path) {
        File file = new File(path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Creates any missing parent directories so that FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            // An I/O failure removes whatever part of the file was already written.
            file.delete();
            return false;
        } finally {
            // Releases the connection on every path, including the early return for a non-200
            // answer.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
