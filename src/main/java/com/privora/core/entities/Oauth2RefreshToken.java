package com.privora.core.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

/**
 * JPA entity for the oauth_refresh_token table: an issued refresh JWT, stored as bytes under its
 * id, with its client and user name.
 */
@Entity
@Table(name = "oauth_refresh_token")
@Data
public class Oauth2RefreshToken implements Serializable {

    /**
     * Assigned by the caller, not generated. Oauth2AccessToken.refreshToken refers to a row here
     * by this id.
     */
    @Id
    private String tokenId;

    @Lob
    @ToString.Exclude
    private byte[] token;

    private String clientId;

    /**
     * Mapped explicitly to user_name, matching the same column in oauth_access_token.
     */
    @Column(name = "user_name")
    private String username;

}
