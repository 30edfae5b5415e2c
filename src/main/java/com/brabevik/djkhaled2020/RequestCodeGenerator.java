/*
 * Hands out request codes from one counter shared by the whole process, starting at 1000 and
 * rising by one per call; the atomic increment keeps concurrent callers from ever getting the same
 * code.
 */
package com.brabevik.djkhaled2020;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {

    /**
     * The counter starts again at 1000 in each new process.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    /** A request code that no earlier call returned. */
    public static int next() {
        return nextCode.getAndIncrement();
    }
}
