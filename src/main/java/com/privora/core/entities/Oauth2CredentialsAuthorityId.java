/*
 * Composite key for Oauth2CredentialsAuthority; as JPA requires of a key class, it is Serializable
 * and its equals and hashCode compare both ids.
 */
package com.privora.core.entities;

import jakarta.persistence.Embeddable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString()
public class Oauth2CredentialsAuthorityId implements Serializable {

    @NotNull
    private Long credentialsId;

    @NotNull
    private Long authoritiesId;

}
