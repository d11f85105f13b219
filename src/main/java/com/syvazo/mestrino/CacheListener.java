package com.syvazo.mestrino;

/** What listens to the audio cache. */
interface CacheListener {

    interface StatusCallback {
        /**
         * Called with the item's key and the status it has just taken.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
