/*
 * Hands an asset's file descriptor, start offset and length to TrackInfoTask's metadata retriever.
 */
package com.syvazo.mestrino;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The tags of an asset track. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed in finally, whether or not the retriever accepts it.
            fd.close();
        }
    }
}
