package com.privora.core.security.oauth2;

/**
 * Oauth2 grant type <p/>
 *
 * <ul>
 *     <li>Here defined what oauth2 grant types are supported</li>
 * </ul>
 */
public enum Oauth2GrantTypeDefinedValue {
    PASSWORD,
    CLIENT_CREDENTIALS,
    REFRESH_TOKEN;

    /**
     * These are the wire names of the grants, compared without case against the requested grant
     * type.
     */
    public static final String GRANT_TYPE_PASSWORD_AS_STRING = "password";
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS_AS_STRING = "client_credentials";
    public static final String GRANT_TYPE_REFRESH_TOKEN_AS_STRING = "refresh_token";
}
