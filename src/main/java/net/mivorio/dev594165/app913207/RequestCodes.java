/*
 * Hands out increasing request codes for pending intents.
 */
package net.mivorio.dev594165.app913207;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one for each so that they do not replace each other.
 */
public final class RequestCodes {

    /**
     * Starts at 1000 and counts up atomically, so concurrent callers never share a code within one
     * process.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
