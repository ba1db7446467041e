/*
 * Adds login input to the base token arguments; the one-argument constructor sets only that input,
 * leaving inherited fields null.
 */
package com.privora.core.security.oauth2;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Oauth2ServiceCreateTokenArgs extends Oauth2ServiceBuildTokenArgs {
    public Oauth2ServiceCreateTokenArgs(Oauth2LoginInput loginInput) {
        this.loginInput = loginInput;
    }

    private Oauth2LoginInput loginInput;
}
