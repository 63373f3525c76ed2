/*
 * Checks that DDRemoteDamProtocol round-trips a message and both handshake frames through encode
 * and decode, and that each decoder throws IllegalArgumentException on malformed text.
 */
package com.renritor.datadam.dam.remote.api;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeResponse;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolTest {
    @Test
    void messagesAndHandshakeSurviveEncoding() {
        var message = new DDRemoteDamMessage("sync", "note", RequestReplyTest.json("{\"n\":[1,2]}"));
        assertEquals(message, DDRemoteDamProtocol.decode(DDRemoteDamProtocol.encode(message)));
        var hello = new DDRemoteDamHandshakeRequest("deployment", "instance", "product", "1.2");
        assertEquals(hello, DDRemoteDamProtocol.decodeHandshakeRequest(DDRemoteDamProtocol.encodeHandshakeRequest(hello)));
        var ready = new DDRemoteDamHandshakeResponse("session-1");
        assertEquals(ready, DDRemoteDamProtocol.decodeHandshakeResponse(DDRemoteDamProtocol.encodeHandshakeResponse(ready)));
    }

    @Test
    void malformedInputIsRefused() {
        // Refused here: text that is not JSON, a JSON array, a missing payload, an array payload,
        // a blank topic and a numeric topic.
        for (String text : List.of("not json", "[]", "{\"topic\":\"t\",\"type\":\"x\"}", "{\"topic\":\"t\",\"type\":\"x\",\"payload\":[]}",
            "{\"topic\":\" \",\"type\":\"x\",\"payload\":{}}", "{\"topic\":1,\"type\":\"x\",\"payload\":{}}")) {
            assertThrows(IllegalArgumentException.class, () -> DDRemoteDamProtocol.decode(text), text);
        }
        String fields = "\"payload\":{\"appDeploymentId\":\"d\",\"appInstanceId\":\"i\",\"product\":\"p\",\"version\":\"v\"}";
        // The request decoder refuses a hello frame that also carries a topic, a frame typed
        // ready, and a hello frame whose payload lacks fields.
        for (String text : List.of("{\"type\":\"hello\",\"topic\":\"t\"," + fields + "}", "{\"type\":\"ready\"," + fields + "}",
            "{\"type\":\"hello\",\"payload\":{\"appDeploymentId\":\"d\"}}")) {
            assertThrows(IllegalArgumentException.class, () -> DDRemoteDamProtocol.decodeHandshakeRequest(text), text);
        }
        // A ready frame with an empty session id is refused.
        assertThrows(IllegalArgumentException.class,
            () -> DDRemoteDamProtocol.decodeHandshakeResponse("{\"type\":\"ready\",\"payload\":{\"damSessionId\":\"\"}}"));
    }
}
