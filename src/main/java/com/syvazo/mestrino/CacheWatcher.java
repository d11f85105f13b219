package com.syvazo.mestrino;

/** Watches the audio cache for the screen; the screen only holds and clears it. */
class CacheWatcher {
}
