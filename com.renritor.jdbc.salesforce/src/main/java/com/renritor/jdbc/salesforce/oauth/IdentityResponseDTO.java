/*
 * Immutable shape of the identity JSON that OAuthHandler fetches from the token response's id URL
 * and parses with Gson; component names match the JSON keys.
 */
package com.renritor.jdbc.salesforce.oauth;

public record IdentityResponseDTO(
    String id,
    boolean asserted_user,
    String user_id,
    String organization_id,
    String nick_name,
    String display_name,
    String email,
    IdentityResponseDTO.Status status,
    IdentityResponseDTO.Photos photos,
    IdentityResponseDTO.Urls urls,
    boolean active,
    String user_type,
    String language,
    String locale,
    long utcOffset,
    String last_modified_date
) {
    /**
     * Only partner is read, to derive the service endpoint once its "{version}" placeholder is
     * replaced.
     */
    public record Urls(
        String enterprise,
        String metadata,
        String partner,
        String rest,
        String sobjects,
        String search,
        String query,
        String profile) {
    }

    public record Status(String created_date, String body) {
    }

    public record Photos(String picture, String thumbnail) {
    }
}
