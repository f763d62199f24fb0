/*
 * Static helpers that open an HTTP connection with timeouts, test the answer's media type against
 * a list, and stream the body into a file. A caller opens the connection, may check its type, and
 * then passes it to download, which reads it and always disconnects it. Progress reports and early
 * stopping go through the ProgressListener.
 */
package com.mivorio.dev672015.app766604;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for the cache.
 */
public final class ConnectionUtils {

    /** Follows a download; onProgress returns true to stop it. */
    public interface ProgressListener {
        boolean onProgress(long progressBytes);

        void addTotalBytes(long totalBytes);
    }

    private ConnectionUtils() {
    }

    /**
     * Opens url through proxy (null for none), asking for acceptHeader (null for any type), with
     * the connect and read timeouts in milliseconds. Returns null when url is not an HTTP location.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // A malformed url throws MalformedURLException here.
        URL u = new URL(url);
        URLConnection connection = proxy == null ? u.openConnection() : u.openConnection(proxy);
        // A scheme other than http or https yields another URLConnection type, so the caller gets
        // null instead of a failed cast.
        if (!(connection instanceof HttpURLConnection))
            return null;
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /** True when the answer's media type, without its parameters, is one of types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        // Drops the parameters before comparing, ignoring case: "audio/mpeg; charset=UTF-8"
        // becomes "audio/mpeg". A missing Content-Type counts as not listed.
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the answer's body to file, telling listener the length and the bytes so far; stops
     * early, without an error, once listener asks to.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown, and then the listener gets no
            // total.
            if (length > 0)
                listener.addTotalBytes(length);
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // done is cumulative, e.g. 8192 and then 16384. A true answer leaves the bytes
                // read so far in the file and returns normally.
                if (listener.onProgress(done))
                    break;
            }
        } finally {
            // This runs after both streams are closed, and also when reading or writing throws.
            connection.disconnect();
        }
    }
}
