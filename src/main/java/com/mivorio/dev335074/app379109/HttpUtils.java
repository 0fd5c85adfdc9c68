package com.mivorio.dev335074.app379109;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests for the downloads and the stream info.
 */
public class HttpUtils {

    public interface ProgressListener {
        int getBufferSize();

        /** Told the bytes written so far; true stops the download. */
        boolean isCancelled(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Sends a GET and returns the connection once the server has answered.
     *
     * @param accept    the Accept header, or null
     * @param userAgent the User-Agent header, or null
     * @throws IOException when the server can't be reached or answers with an error status
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** Whether the answer's content type, without its parameters, is one of these. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> contentTypes) {
        String type = connection.getContentType();
        return type != null && contentTypes.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the answer's body to the file, telling the listener how far it got after each
     * buffer. A download that fails or is cancelled leaves no file.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long written = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                if (listener.isCancelled(written)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
