/*
 * Extends TrackInfoTask but does not use its retriever: setDataSource is empty and doInBackground
 * is overridden. doInBackground downloads the /7.html page from the stream's host and hands
 * StreamMetadata.parse's result to this task's own listener. The listener is called from
 * doInBackground itself and is skipped once the task is cancelled. TrackInfoTask receives a null
 * listener.
 */
package com.syvazo.mestrino;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The status of a live stream, read from the Shoutcast status page /7.html on the stream's host
 * and port; any failure gives StreamMetadata.empty().
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    interface Listener {
        void onMetadataReady(StreamMetadata metadata);
    }

    private final Listener metadataListener;

    MetadataFetchTask(Listener listener) {
        super(null);
        metadataListener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String source) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        StreamMetadata metadata;

        try {
            metadata = StreamMetadata.parse(fetchStatusPage(uris[0]));
        } catch (IOException | RuntimeException e) {
            metadata = StreamMetadata.empty();
        }

        if (!isCancelled()) {
            metadataListener.onMetadataReady(metadata);
        }

        return null;
    }

    private static String fetchStatusPage(String streamUri) throws IOException {
        Uri uri = Uri.parse(streamUri);
        // The stream's path and scheme are ignored. For example, host h, port 8000 and path /live
        // give http on h:8000 with path /7.html, and a URI without a port uses 80.
        int port = uri.getPort() != -1 ? uri.getPort() : 80;
        HttpURLConnection connection = (HttpURLConnection) new URL("http", uri.getHost(), port, "/7.html").openConnection();
        // The status page is only served to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            return Playlist.readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
