package com.renritor.rest.client;

/**
 * Media types of request and response bodies; each prints as its MIME type.
 */
public enum MediaType {
    JSON("application/json");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
