package com.privora.core.security.oauth2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The username and password of a password grant; for a device, its serial and secret. An empty
 * username asks for a client-only token.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2LoginInput {

    /**
     * An empty value here selects the client-only token.
     */
    private String username;

    private String password;

}
