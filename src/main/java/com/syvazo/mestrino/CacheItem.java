package com.syvazo.mestrino;

/** What the audio cache knows of one track, by its URI. */
final class CacheItem {

    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance: changing its fields changes what every caller of empty() gets.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file's path and name within the cache directory. */
    String path = "";
    String fileName = "";
    /** Whether the file is downloaded. */
    boolean cached;
    Status status = Status.NONE;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
