package com.privora.core.security.oauth2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The client id and secret taken from a Basic authorization header.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2ClientCredentialsInput {

    /**
     * Both fields come from one decoded Basic header.
     */
    private String clientId;

    private String clientSecret;

}
