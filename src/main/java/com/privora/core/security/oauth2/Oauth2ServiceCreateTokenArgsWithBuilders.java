/*
 * Couples the create-token arguments with the matching builder functions, typed by an IPassword
 * entity E and its serializable mapped form D.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.IPassword;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2ServiceCreateTokenArgsWithBuilders<E extends IPassword, D extends Serializable> {
    private Oauth2ServiceCreateTokenArgs createTokenArgs;
    private Oauth2ServiceEntityAndJwtBuildersArgs<E, D> buildersArgs;
}
