package com.mivorio.dev137436.app249763;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one new number per call, so PendingIntents that differ only in their
 * extras are not taken for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
