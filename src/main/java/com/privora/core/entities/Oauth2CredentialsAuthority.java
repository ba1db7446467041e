/*
 * Entity for table credentials_authorities in which each row links one credentials id to one
 * authorities id, and the two ids together form the composite key.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@Entity
@Table(name = "credentials_authorities")
@IdClass( Oauth2CredentialsAuthorityId.class )
@EqualsAndHashCode
@ToString()
public class Oauth2CredentialsAuthority implements Serializable {

    @Id
    @NotNull
    private Long credentialsId;

    @Id
    @NotNull
    private Long authoritiesId;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public Oauth2CredentialsAuthority(){
    }

    public Oauth2CredentialsAuthority( Long credentialsId, Long authoritiesId ){
        this.credentialsId = credentialsId;
        this.authoritiesId = authoritiesId;
    }

}
