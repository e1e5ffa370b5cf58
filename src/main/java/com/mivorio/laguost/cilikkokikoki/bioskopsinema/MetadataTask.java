package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, &lt;scheme&gt;://&lt;host:port&gt;/7.html, whose body is a comma list:
 * current listeners, status, peak, max, unique listeners, bitrate and the song title (which may
 * itself hold commas).
 */
final class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    interface ResultListener {
        void onResult(StreamMetadata result);

        /** The stream URI and why it failed: NOT_IN_FORMAT, EMPTY_PAGE or NOT_REACHED. */
        void onError(String streamUri, int code);
    }

    static final int NOT_IN_FORMAT = -1;
    static final int NOT_REACHED = -2;
    static final int EMPTY_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener listener;
    private String streamUri;
    private int errorCode;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        streamUri = uris[0];
        String body;
        try {
            body = fetch(new URL(new URL(streamUri), "/7.html"));
        } catch (IOException e) {
            errorCode = NOT_REACHED;
            return null;
        }
        StreamMetadata metadata = parse(body);
        if (metadata == null) {
            errorCode = body.replaceAll("<[^>]*>", "").trim().isEmpty() ? EMPTY_PAGE : NOT_IN_FORMAT;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onResult(metadata);
        } else {
            listener.onError(streamUri, errorCode);
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers answer their status page only to a browser-like client.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status of a page's body, or null when it is not in that format. */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
