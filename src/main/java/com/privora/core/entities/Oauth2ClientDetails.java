package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

/**
 * JPA entity for the oauth_client_details table: a client allowed to ask for tokens, with its
 * encoded secret, its scope (comma-separated roles), its comma-separated grant types, and the
 * validity of its access and refresh tokens in seconds (no refresh token when that is null or 0).
 */
@Entity
@Table(name = "oauth_client_details")
@Data
public class Oauth2ClientDetails implements Serializable {

    /**
     * The client id is the key and is never generated, so it must be set before saving.
     */
    @Id
    private String clientId;

    /**
     * Kept out of toString so the encoded secret is not printed.
     */
    @ToString.Exclude
    private String clientSecret;

    private String scope;

    private String authorizedGrantTypes;

    /**
     * Measured in seconds; for example 3600 gives one hour.
     */
    private Integer accessTokenValidity;

    private Integer refreshTokenValidity;

}
