/*
 * Captures a throwable's class name, message and printed stack trace as bounded strings for return
 * to an RPC caller. capture cuts each part to its limit without splitting a surrogate pair and
 * stops printing the trace once it reaches 8192 characters. It sets truncated whenever anything
 * was shortened or could not be read. The compact constructor enforces the same limits on every
 * instance, however it is built.
 */
package com.renritor.messaging.rpc;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Objects;

public record MessagingRpcExceptionDetails(
        String type,
        String message,
        String stackTrace,
        boolean truncated) {

    public static final int MAX_TYPE_LENGTH = 256;
    public static final int MAX_MESSAGE_LENGTH = 1024;
    public static final int MAX_STACK_TRACE_LENGTH = 8192;

    public MessagingRpcExceptionDetails {
        Objects.requireNonNull(type);
        Objects.requireNonNull(stackTrace);
        if (type.isBlank()
                || type.length() > MAX_TYPE_LENGTH
                || message != null && message.length() > MAX_MESSAGE_LENGTH
                || stackTrace.length() > MAX_STACK_TRACE_LENGTH) {
            throw new IllegalArgumentException("Invalid RPC exception details");
        }
    }

    /**
     * getMessage and printStackTrace are overridable and may throw. Either failure marks the
     * result truncated instead of failing the capture.
     */
    static MessagingRpcExceptionDetails capture(Throwable failure) {
        String originalType = Objects.requireNonNull(failure).getClass().getName();
        String originalMessage;
        boolean incomplete = false;
        try {
            originalMessage = failure.getMessage();
        } catch (RuntimeException ignored) {
            originalMessage = null;
            incomplete = true;
        }
        String type = prefix(originalType, MAX_TYPE_LENGTH);
        String message = originalMessage == null ? null : prefix(originalMessage, MAX_MESSAGE_LENGTH);
        TraceWriter trace = new TraceWriter();
        try {
            failure.printStackTrace(new PrintWriter(trace));
        } catch (TraceLimit ignored) {
            incomplete = true;
        } catch (RuntimeException ignored) {
            incomplete = true;
        }
        String stackTrace = trace.text.toString();
        // Drop a dangling high surrogate left by a cut-off trace
        if (incomplete && !stackTrace.isEmpty()
                && Character.isHighSurrogate(stackTrace.charAt(stackTrace.length() - 1))) {
            stackTrace = stackTrace.substring(0, stackTrace.length() - 1);
        }
        // Fallback used when printing produced nothing. It is at most 256 + 2 + 1024 = 1282
        // characters, well under the trace limit.
        if (stackTrace.isEmpty()) {
            stackTrace = type + (message == null ? "" : ": " + message);
        }
        // truncated is also set when prefix shortened the type or the message.
        return new MessagingRpcExceptionDetails(type, message, stackTrace,
                incomplete || !type.equals(originalType) || !Objects.equals(message, originalMessage));
    }

    /**
     * Example with a limit of 256: if chars 255 and 256 form a surrogate pair, the result keeps
     * 255 characters so the pair is not split.
     */
    private static String prefix(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        int end = Character.isHighSurrogate(value.charAt(limit - 1))
                && Character.isLowSurrogate(value.charAt(limit))
                ? limit - 1 : limit;
        return value.substring(0, end);
    }

    /**
     * Thrown by the trace writer once the stack trace limit is reached, to stop printing early.
     */
    private static final class TraceLimit extends RuntimeException {
        private TraceLimit() {
            super(null, null, false, false);
        }
    }

    /**
     * Collects printed text up to MAX_STACK_TRACE_LENGTH. A write that does not fit is appended in
     * part, then TraceLimit aborts printStackTrace.
     */
    private static final class TraceWriter extends Writer {
        private final StringBuilder text = new StringBuilder();

        @Override
        public void write(char[] value, int offset, int length) {
            // Example: with 8190 characters held, a 5-character write appends 2 and throws. Once
            // full, every nonempty write appends nothing and throws.
            int count = Math.min(length, MAX_STACK_TRACE_LENGTH - text.length());
            text.append(value, offset, count);
            requireComplete(length, count);
        }

        @Override
        public void write(String value, int offset, int length) {
            int count = Math.min(length, MAX_STACK_TRACE_LENGTH - text.length());
            // StringBuilder.append(CharSequence, start, end) takes an end index, unlike the char[]
            // overload, which takes a count.
            text.append(value, offset, offset + count);
            requireComplete(length, count);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        private static void requireComplete(int length, int count) {
            if (length != count) {
                throw new TraceLimit();
            }
        }
    }
}
