package com.mivorio.dev335074.app379109;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page /7.html of a live stream's server, at the stream's scheme, host and port.
 * A failure is reported with the stream's uri and a code, -1 when the page can't be fetched and
 * -3 when it is not the status line, and then the empty info is delivered, so the waiting screen
 * goes on without it.
 */
public class StreamInfoTask extends TrackInfoTask {

    public interface DownloadCallback {
        void onInfoReceived(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    static final int ERROR_FETCH = -1;
    static final int ERROR_BAD_URI = -2;
    static final int ERROR_NOT_STATUS = -3;

    private final DownloadCallback callback;
    private String uri;

    public StreamInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... uris) {
        uri = (String) uris[0];
        String statusPage;
        try {
            URL stream = new URL(uri);
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
        } catch (MalformedURLException e) {
            return ERROR_BAD_URI;
        }
        try {
            HttpURLConnection connection = HttpUtils.openConnection(statusPage, null, "Mozilla/5.0", 10000, 10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            ShoutcastInfo info = ShoutcastInfo.parse(body.toString("UTF-8"));
            return info != null ? info : ERROR_NOT_STATUS;
        } catch (IOException e) {
            return ERROR_FETCH;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onInfoReceived((ShoutcastInfo) result);
        } else {
            callback.onError(uri, (Integer) result);
            callback.onInfoReceived(ShoutcastInfo.empty());
        }
    }
}
