package com.syvazo.mestrino;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread and hands them to its listener; a track whose tags
 * can't be read gives nulls, so the caller falls back to the item's own title.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year, String description);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected Void doInBackground(P... sources) {
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first source is read.
            setDataSource(retriever, sources[0]);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even when setDataSource throws.
                // Errors from release itself are ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }

        // The listener is called here on the background thread, not on the main thread. A
        // cancelled task reports nothing.
        if (!isCancelled() && listener != null) {
            // This task never supplies a description.
            listener.onTrackInfoReady(title, album, artist, year, null);
        }

        return null;
    }
}
