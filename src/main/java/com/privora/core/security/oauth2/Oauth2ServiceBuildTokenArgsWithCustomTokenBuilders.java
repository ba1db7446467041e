/*
 * Pairs the base token-building arguments with two caller-supplied functions, each turning a
 * JwtBuildInfo into a JwtBuilder for the access or refresh token.
 */
package com.privora.core.security.oauth2;

import io.jsonwebtoken.JwtBuilder;

import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders {
    private Oauth2ServiceBuildTokenArgs buildTokenArgs;
    private Function<JwtBuildInfo, JwtBuilder> buildCustomAccessToken;
    private Function<JwtBuildInfo, JwtBuilder> buildCustomRefreshToken;
}
