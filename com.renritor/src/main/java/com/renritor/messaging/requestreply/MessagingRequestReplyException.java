/*
 * Reports a failed request/reply operation through a Reason code. Local failures use the reason
 * constructors and may keep a cause; the Error constructor marks REMOTE_ERROR and keeps the peer's
 * error code.
 */
package com.renritor.messaging.requestreply;

import java.util.Objects;

/** Signals a failed request/reply operation. */
public class MessagingRequestReplyException extends Exception {
    public enum Reason {
        CLOSED,
        DISCONNECTED,
        OVERLOADED,
        SEND_FAILED,
        TIMEOUT,
        REMOTE_ERROR
    }

    private final Reason reason;
    /**
     * Non-null only when built from a remote Error.
     */
    private final MessagingRequestReplyMessage.Error remoteError;

    public MessagingRequestReplyException(Reason reason) {
        this(reason, null);
    }

    public MessagingRequestReplyException(Reason reason, Throwable cause) {
        // A null reason throws NullPointerException before the message text is built.
        super(message(Objects.requireNonNull(reason)), cause);
        this.reason = reason;
        remoteError = null;
    }

    public MessagingRequestReplyException(MessagingRequestReplyMessage.Error remoteError) {
        super("Remote request failed: " + Objects.requireNonNull(remoteError));
        reason = Reason.REMOTE_ERROR;
        this.remoteError = remoteError;
    }

    public Reason reason() {
        return reason;
    }

    public MessagingRequestReplyMessage.Error remoteError() {
        return remoteError;
    }

    private static String message(Reason reason) {
        // The switch has no default, so adding a Reason constant without a case here fails to
        // compile.
        return switch (reason) {
            case CLOSED -> "Request/reply endpoint is closed";
            case DISCONNECTED -> "Request/reply transport was disconnected";
            case OVERLOADED -> "Request/reply capacity is unavailable";
            case SEND_FAILED -> "Request/reply message could not be sent";
            case TIMEOUT -> "Request/reply deadline expired";
            case REMOTE_ERROR -> "Remote request failed";
        };
    }
}
