package com.syvazo.mestrino;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The tags of an audio file on the web. */
class UrlTrackInfoTask extends TrackInfoTask<String> {

    UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map means the request adds no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
