package com.privora.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.dto.UserDto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a token request returns: the access and refresh JWTs, the seconds left before the access
 * token expires, its scope, id and type, and for a user token the logged-in user.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Oauth2TokenResponse {

    private String accessToken;

    private String refreshToken;

    private Long expiresIn;

    private String scope;

    private String jti;

    private String tokenType;

    /**
     * When null, NON_NULL leaves the field out of the JSON instead of writing null. The same
     * applies to every field above.
     */
    private UserDto user;

}
