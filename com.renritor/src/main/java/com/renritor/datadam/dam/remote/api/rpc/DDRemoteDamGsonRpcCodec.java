/*
 * Converts RPC values to and from Gson JSON trees with the Gson instance given at construction,
 * each call steered by an explicit reflective type.
 */
package com.renritor.datadam.dam.remote.api.rpc;

import com.renritor.messaging.rpc.MessagingRpcCodec;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * RPC codec that encodes and decodes values through a configured {@link Gson} instance.
 */
public final class DDRemoteDamGsonRpcCodec implements MessagingRpcCodec<JsonElement> {
    private final Gson gson;

    public DDRemoteDamGsonRpcCodec(@NotNull Gson gson) {
        this.gson = Objects.requireNonNull(gson);
    }

    @Override
    public JsonElement encode(@Nullable Object value, @NotNull Type type) {
        JsonElement encoded = gson.toJsonTree(value, Objects.requireNonNull(type));
        // Gson gives JSON null for a null value, and that comes back as Java null, so callers see
        // an absent payload rather than a JsonNull element.
        return encoded == null || encoded.isJsonNull() ? null : encoded;
    }

    @Override
    public Object decode(@Nullable JsonElement payload, @NotNull Type type) {
        return gson.fromJson(payload, Objects.requireNonNull(type));
    }
}
