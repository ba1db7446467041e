package com.privora.core.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request path and its HTTP method, e.g. "/api/devices/{id}" and "GET". Equal url and method
 * make equal keys in a map of secured paths to roles.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecuredHttpRequestUrl {

    /**
     * Compared together with method, so the same path under another method is another key.
     */
    private String url;

    private String method;

}
