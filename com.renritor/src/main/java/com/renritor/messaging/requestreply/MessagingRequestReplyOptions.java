/*
 * Sets the bounds for one endpoint: the default deadline per request, the cap on outstanding
 * outbound calls and the cap on inbound handlers in progress.
 */
package com.renritor.messaging.requestreply;

import java.time.Duration;
import java.util.Objects;

/** Bounds for correlated request/reply traffic. */
public record MessagingRequestReplyOptions(
        Duration timeout,
        int maxPendingRequests,
        int maxConcurrentHandlers) {
    /**
     * Defaults: 30 s, 256 pending requests, 64 concurrent handlers.
     */
    public static final MessagingRequestReplyOptions DEFAULT = new MessagingRequestReplyOptions(
            Duration.ofSeconds(30), 256, 64);

    public MessagingRequestReplyOptions {
        requireTimeout(timeout);
        if (maxPendingRequests < 1 || maxConcurrentHandlers < 1)
            throw new IllegalArgumentException("Request/reply limits must be positive");
    }

    /**
     * Also applied to each per-call timeout. Durations too long to fit a long of nanoseconds
     * become IllegalArgumentException; zero and negative values fall through to the final throw.
     */
    static long requireTimeout(Duration timeout) {
        Objects.requireNonNull(timeout);
        try {
            long nanos = timeout.toNanos();
            if (nanos > 0)
                return nanos;
        } catch (ArithmeticException tooLarge) {
            throw new IllegalArgumentException("Request/reply timeout is too large", tooLarge);
        }
        throw new IllegalArgumentException("Request/reply timeout must be positive");
    }
}
