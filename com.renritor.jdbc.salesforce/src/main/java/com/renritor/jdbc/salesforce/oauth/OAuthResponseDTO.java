/*
 * Token endpoint JSON parsed by Gson; OAuthHandler reads only access_token and id.
 */
package com.renritor.jdbc.salesforce.oauth;

public record OAuthResponseDTO(
    String access_token,
    String signature,
    String scope,
    String id_token,
    String instance_url,
    String id,
    String token_type,
    long issued_at,
    String refresh_token,
    String sfdc_site_url,
    String sfdc_site_id,
    String state) {

}
