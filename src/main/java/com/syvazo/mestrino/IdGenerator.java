package com.syvazo.mestrino;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes unique within the process. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        // Starts at 1; after Integer.MAX_VALUE calls it wraps to negative values.
        return lastId.incrementAndGet();
    }
}
