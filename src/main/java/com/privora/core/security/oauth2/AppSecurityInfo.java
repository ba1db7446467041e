/*
 * Plain holder for the JWT signing key, realm, resource id and two string-matching functions.
 * Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.privora.core.security.oauth2;

import java.util.function.BiFunction;

import lombok.Data;
import lombok.Getter;

/**
 * App security info <p/>
 *
 * <ul>
 *     <li>Holds the signing key, realm, resource id and encoder matchers</li>
 * </ul>
 */
@Data
public class AppSecurityInfo {

    /**
     * JwtBuildInfo reads signingKey and resourceId to parse back the access token it has just
     * compacted.
     */
    private String signingKey;
    private String securityRealm;
    private String resourceId;
    /**
     * Set at construction and called with two strings, yielding a Boolean match result.
     */
    @Getter
    private BiFunction<String,String,Boolean> clientEncoderMatches;
    @Getter
    private BiFunction<String,String,Boolean> entityEncoderMatches;

    public AppSecurityInfo(String signingKey, String securityRealm, String resourceId,
                           BiFunction<String,String,Boolean> clientEncoderMatches,
                           BiFunction<String,String,Boolean> entityEncoderMatches) {
        this.signingKey = signingKey;
        this.securityRealm = securityRealm;
        this.resourceId = resourceId;
        this.clientEncoderMatches = clientEncoderMatches;
        this.entityEncoderMatches = entityEncoderMatches;
    }

    public AppSecurityInfo() {}
}
