/*
 * Mutable holder for the state of one token build: the request args, client details, token ids,
 * builders and the compacted tokens. Callers set the builders and then call
 * fetchTokenFromBuilders, which turns them into token strings and a parsed access JWT.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.Oauth2ClientDetails;
import com.privora.core.util.SecurityUtil;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.impl.DefaultJwsHeader;

import java.util.Map;

import lombok.Data;

/**
 * Jwt Build info <p/>
 *
 * <ul>
 *     <li>Holds the state used while building the access and refresh JWTs</li>
 * </ul>
 */
@Data
public class JwtBuildInfo {
    private Oauth2ServiceBuildTokenArgs args;
    private Oauth2ClientDetails clientDetails;
    private String accessTokenId;
    private String refreshTokenId;
    private String accessToken;
    private String refreshToken;
    private Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt;
    private JwtBuilder accessTokenBuilder;
    private JwtBuilder refreshTokenBuilder;

    /**
     * args, its AppSecurityInfo, its grant type and accessTokenBuilder must be non-null. The
     * access token is compacted first and then parsed back with the signing key and resource id,
     * so accessJwt matches the signed string.
     */
    public void fetchTokenFromBuilders() {
        this.accessToken = accessTokenBuilder.compact();
        this.accessJwt = SecurityUtil.parseJwt(args.getAppSecurityInfo().getSigningKey(),
                args.getAppSecurityInfo().getResourceId(), this.accessToken);
        // Under the refresh_token grant, matched case-insensitively, or when there is no refresh
        // builder, refreshToken keeps whatever value it already had.
        if (!args.getGrantType().equalsIgnoreCase(Oauth2GrantTypeDefinedValue.GRANT_TYPE_REFRESH_TOKEN_AS_STRING)
                && refreshTokenBuilder != null) {
            this.refreshToken = refreshTokenBuilder.compact();
        }
    }

    public JwtBuildInfo(Oauth2ServiceBuildTokenArgs args, Oauth2ClientDetails clientDetails, String accessTokenId,
                        String refreshTokenId, String accessToken, String refreshToken,
                        Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt, JwtBuilder accessTokenBuilder,
                        JwtBuilder refreshTokenBuilder) {
        this.args = args;
        this.clientDetails = clientDetails;
        this.accessTokenId = accessTokenId;
        this.refreshTokenId = refreshTokenId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessJwt = accessJwt;
        this.accessTokenBuilder = accessTokenBuilder;
        this.refreshTokenBuilder = refreshTokenBuilder;
    }

    public JwtBuildInfo() {}
}
