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
 * JPA entity for the oauth_access_token table: an issued access JWT, stored as bytes under its id,
 * with the client, the user name (a username or a device serial, null for a client-only token)
 * and the id of its refresh token.
 */
@Entity
@Table(name = "oauth_access_token")
@Data
public class Oauth2AccessToken implements Serializable {

    /**
     * There is no generated value, so the id must be assigned before the row is persisted.
     */
    @Id
    private String tokenId;

    /**
     * Left out of toString so the raw token bytes are never printed.
     */
    @Lob
    @ToString.Exclude
    private byte[] token;

    private String authenticationId;

    /**
     * The column is named explicitly as user_name, so the field can be renamed without changing
     * the column.
     */
    @Column(name = "user_name")
    private String username;

    private String clientId;

    private String refreshToken;

}
