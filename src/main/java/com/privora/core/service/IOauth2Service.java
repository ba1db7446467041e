/*
 * Declares OAuth2 operations: lookups of client details, refresh tokens and access tokens, each
 * returning Optional. It also covers token creation, refresh and validation, each split into user
 * and device variants. Deletions are offered by several keys, along with a check of a request URL
 * against a map of secured URLs. Create and refresh take argument objects and return an
 * Oauth2TokenResponse, while validation takes Oauth2ServiceValidateTokenArgs and returns a boxed
 * Boolean.
 */
package com.privora.core.service;

import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2ClientDetails;
import com.privora.core.entities.Oauth2RefreshToken;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.security.SecuredHttpRequestUrl;
import com.privora.core.security.oauth2.Oauth2ServiceCreateTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceRefreshTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceValidateTokenArgs;
import com.privora.core.security.oauth2.Oauth2TokenResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IOauth2Service {

    Optional<Oauth2ClientDetails> findClientDetailsByClientId(String clientId);

    /**
     * Both refresh-token lookups take the clientId along with the refresh token string.
     */
    Optional<Oauth2RefreshToken> findRefreshTokenByToken(String refreshToken, String clientId);

    Optional<Oauth2AccessToken> findAccessTokenByRefreshToken(String refreshToken, String clientId);

    Optional<Oauth2AccessToken> findAccessTokenByTokenIdAndToken(String tokenId, String token);

    Oauth2TokenResponse refreshTokenForUser(Oauth2ServiceRefreshTokenArgs args);

    Oauth2TokenResponse refreshTokenForDevice(Oauth2ServiceRefreshTokenArgs args);

    Oauth2TokenResponse createTokenForUser(Oauth2ServiceCreateTokenArgs args);

    Oauth2TokenResponse createTokenForDevice(Oauth2ServiceCreateTokenArgs args);

    void deleteAccessTokenByClientIdAndUsername(String clientId, String username);

    void deleteAccessTokenByTokenId(String tokenId);

    void deleteAccessTokenByRefreshTokenId(String refreshId);

    void deleteAccessTokenByToken(String token);

    void deleteRefreshTokenByClientIdAndUsername(String clientId, String username);

    /**
     * The URL under test is passed separately from the map, whose keys are SecuredHttpRequestUrl
     * values, each paired with a list of strings.
     */
    Boolean isASecuredPath(SecuredHttpRequestUrl securedHttpRequestUrl,
                           Map<SecuredHttpRequestUrl, List<String>> securedPathsMap);

    Boolean validateOauth2ForUser(Oauth2ServiceValidateTokenArgs args);

    Boolean validateOauth2ForDevice(Oauth2ServiceValidateTokenArgs args);

    /**
     * Returns empty when the access token, read with the signing key and resource id, yields no
     * user.
     */
    Optional<UserDto> findUserByAccessToken(String signingKey, String resourceId, String strAccessToken);

}
