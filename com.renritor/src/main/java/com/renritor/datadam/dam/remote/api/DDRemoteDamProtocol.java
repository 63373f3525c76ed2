/*
 * Converts WebSocket messages to and from JSON envelopes that hold a string "type" and an object
 * "payload". Topic messages also carry a "topic", and the "hello" and "ready" handshake messages
 * must not carry one. All decoding goes through parseEnvelope, then readPayload, with readString
 * for fields, and every format error surfaces as IllegalArgumentException.
 */
package com.renritor.datadam.dam.remote.api;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeResponse;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class DDRemoteDamProtocol {

    public static final String WEBSOCKET_PATH = "/ws";
    public static final String TYPE_HANDSHAKE_REQUEST = "hello";
    public static final String TYPE_HANDSHAKE_RESPONSE = "ready";
    private static final String FIELD_TOPIC = "topic";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_PAYLOAD = "payload";
    private static final String FIELD_APP_DEPLOYMENT_ID = "appDeploymentId";
    private static final String FIELD_APP_INSTANCE_ID = "appInstanceId";
    private static final String FIELD_PRODUCT = "product";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_DAM_SESSION_ID = "damSessionId";

    private DDRemoteDamProtocol() {
    }

    public static String encode(DDRemoteDamMessage message) {
        // The topic is added after type and payload, and Gson's JsonObject keeps insertion order,
        // so it serializes last.
        var envelope = envelope(message.type(), message.payload());
        envelope.addProperty(FIELD_TOPIC, message.topic());
        return envelope.toString();
    }

    /**
     * Topic, type and payload are all required, so a handshake message, which has no topic, fails
     * here with IllegalArgumentException.
     */
    public static DDRemoteDamMessage decode(String message) {
        var envelope = parseEnvelope(message);
        return new DDRemoteDamMessage(
            readString(envelope, FIELD_TOPIC),
            readString(envelope, FIELD_TYPE),
            readPayload(envelope)
        );
    }

    public static String encodeHandshakeRequest(DDRemoteDamHandshakeRequest hello) {
        var payload = new JsonObject();
        payload.addProperty(FIELD_APP_DEPLOYMENT_ID, hello.appDeploymentId());
        payload.addProperty(FIELD_APP_INSTANCE_ID, hello.appInstanceId());
        payload.addProperty(FIELD_PRODUCT, hello.product());
        payload.addProperty(FIELD_VERSION, hello.version());
        return envelope(TYPE_HANDSHAKE_REQUEST, payload).toString();
    }

    /**
     * All four handshake fields must be non-blank strings; one missing field rejects the whole
     * hello.
     */
    public static DDRemoteDamHandshakeRequest decodeHandshakeRequest(String message) {
        var payload = readControlPayload(message, TYPE_HANDSHAKE_REQUEST);
        return new DDRemoteDamHandshakeRequest(
            readString(payload, FIELD_APP_DEPLOYMENT_ID),
            readString(payload, FIELD_APP_INSTANCE_ID),
            readString(payload, FIELD_PRODUCT),
            readString(payload, FIELD_VERSION)
        );
    }

    public static String encodeHandshakeResponse(DDRemoteDamHandshakeResponse ready) {
        var payload = new JsonObject();
        payload.addProperty(FIELD_DAM_SESSION_ID, ready.damSessionId());
        return envelope(TYPE_HANDSHAKE_RESPONSE, payload).toString();
    }

    public static DDRemoteDamHandshakeResponse decodeHandshakeResponse(String message) {
        return new DDRemoteDamHandshakeResponse(readString(
            readControlPayload(message, TYPE_HANDSHAKE_RESPONSE),
            FIELD_DAM_SESSION_ID
        ));
    }

    private static JsonObject envelope(String type, JsonObject payload) {
        var envelope = new JsonObject();
        envelope.addProperty(FIELD_TYPE, type);
        envelope.add(FIELD_PAYLOAD, payload);
        return envelope;
    }

    /**
     * Malformed JSON raises Gson's JsonParseException, which is wrapped so callers only handle
     * IllegalArgumentException. Valid JSON that is not an object, such as "[]" or "42", is
     * rejected as well.
     */
    private static JsonObject parseEnvelope(String message) {
        try {
            var parsed = JsonParser.parseString(message);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("Expected a message object");
            }
            return parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Invalid message JSON", e);
        }
    }

    private static JsonObject readControlPayload(String message, String expectedType) {
        var envelope = parseEnvelope(message);
        // Any "topic" key, even one holding null, makes the message a topic message. This keeps a
        // topic message whose type happens to be "hello" from being read as a handshake. A
        // different type is rejected the same way.
        if (envelope.has(FIELD_TOPIC) || !expectedType.equals(readString(envelope, FIELD_TYPE))) {
            throw new IllegalArgumentException("Expected a " + expectedType + " message");
        }
        return readPayload(envelope);
    }

    private static JsonObject readPayload(JsonObject envelope) {
        var payload = envelope.get(FIELD_PAYLOAD);
        // A JSON null payload comes back as JsonNull, not Java null, so the isJsonObject check is
        // what rejects it.
        if (payload == null || !payload.isJsonObject()) {
            throw new IllegalArgumentException("Expected a payload object");
        }
        return payload.getAsJsonObject();
    }

    /**
     * Numbers and booleans are refused even though Gson could convert them to text, and a value of
     * only whitespace counts as missing.
     */
    private static String readString(JsonObject object, String field) {
        var value = object.get(field);
        if (value == null
            || !value.isJsonPrimitive()
            || !value.getAsJsonPrimitive().isString()
            || value.getAsString().isBlank()
        ) {
            throw new IllegalArgumentException("Expected a non-blank string for " + field);
        }
        return value.getAsString();
    }
}
