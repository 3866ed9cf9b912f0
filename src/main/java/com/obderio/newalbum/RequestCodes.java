/*
 * Hands out increasing codes from one shared atomic counter.
 */
package com.obderio.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

// unique request codes for pending intents
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        // thread-safe; the first call returns 101
        return lastCode.incrementAndGet();
    }
}
