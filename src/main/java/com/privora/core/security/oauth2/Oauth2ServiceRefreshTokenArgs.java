/*
 * Extends the build-token argument type with a raw refresh-token string; it declares no equals,
 * hashCode or toString of its own.
 */
package com.privora.core.security.oauth2;

public class Oauth2ServiceRefreshTokenArgs extends Oauth2ServiceBuildTokenArgs {
    private String refreshToken;

    public Oauth2ServiceRefreshTokenArgs(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Oauth2ServiceRefreshTokenArgs() {
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
