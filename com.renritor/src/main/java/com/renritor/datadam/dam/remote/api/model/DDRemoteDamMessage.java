/*
 * Immutable message with a topic, a type and a JSON payload; the payload is deep-copied when built
 * and again on every read, so callers never share the stored JSON.
 */
package com.renritor.datadam.dam.remote.api.model;

import com.google.gson.JsonObject;

import java.util.Objects;

public record DDRemoteDamMessage(String topic, String type, JsonObject payload) {
    public DDRemoteDamMessage {
        requireText(topic, "topic");
        requireText(type, "type");
        payload = Objects.requireNonNull(payload, "payload").deepCopy();
    }

    /**
     * Returns a defensive copy so the record stays immutable.
     */
    @Override
    public JsonObject payload() {
        return payload.deepCopy();
    }

    /**
     * Shared by the model records: null, empty or whitespace-only text fails with a message such
     * as Missing topic.
     */
    static void requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + name);
        }
    }
}
