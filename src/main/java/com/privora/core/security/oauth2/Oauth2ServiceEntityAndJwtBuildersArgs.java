/*
 * Bundles caller-supplied functions that load an entity by string key, map it, and build JWTs, the
 * token response and token entities.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.IPassword;
import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2RefreshToken;

import io.jsonwebtoken.JwtBuilder;

import java.io.Serializable;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2ServiceEntityAndJwtBuildersArgs<E extends IPassword, D extends Serializable> {
    /**
     * Its E result has the type that entityMapper takes as input.
     */
    private Function<String, E> entityLoader;
    private Function<E, D> entityMapper;
    /**
     * Each BiFunction here takes a JwtBuildInfo plus the D that entityMapper yields.
     */
    private BiFunction<JwtBuildInfo, D, JwtBuilder> buildAccessToken;
    private BiFunction<JwtBuildInfo, D, JwtBuilder> buildRefreshToken;
    private BiFunction<JwtBuildInfo, D, Oauth2TokenResponse> outputBuilder;
    /**
     * These two build the entity forms of the access and refresh tokens.
     */
    private BiFunction<JwtBuildInfo, D, Oauth2AccessToken> accessTokenEntityBuilder;
    private BiFunction<JwtBuildInfo, D, Oauth2RefreshToken> refreshTokenEntityBuilder;
}
