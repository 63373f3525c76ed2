package com.renritor.messaging.requestreply;

/** Handles one inbound request and returns the reply payload. */
@FunctionalInterface
public interface MessagingRequestHandler<P> {
    /**
     * Any exception thrown here is answered with HANDLER_FAILED rather than a reply payload.
     */
    P handle(P request) throws Exception;
}
