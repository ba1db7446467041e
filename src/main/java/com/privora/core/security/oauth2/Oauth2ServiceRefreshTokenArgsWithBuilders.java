/*
 * Pairs the refresh-token request arguments with the entity-and-JWT builder arguments, typed by an
 * entity parameter E bounded by IPassword and a Serializable DTO parameter D that are passed
 * through to the builders object. It holds state only, and equals, hashCode and toString each
 * delegate to the two nested objects in the same order.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.IPassword;

import java.io.Serializable;

public class Oauth2ServiceRefreshTokenArgsWithBuilders<E extends IPassword, D extends Serializable> {
    private Oauth2ServiceRefreshTokenArgs refreshTokenArgs;
    private Oauth2ServiceEntityAndJwtBuildersArgs<E, D> buildersArgs;

    public Oauth2ServiceRefreshTokenArgsWithBuilders(Oauth2ServiceRefreshTokenArgs refreshTokenArgs, Oauth2ServiceEntityAndJwtBuildersArgs<E, D> buildersArgs) {
        this.refreshTokenArgs = refreshTokenArgs;
        this.buildersArgs = buildersArgs;
    }

    public Oauth2ServiceRefreshTokenArgsWithBuilders() {
    }

    public Oauth2ServiceRefreshTokenArgs getRefreshTokenArgs() {
        return this.refreshTokenArgs;
    }

    public Oauth2ServiceEntityAndJwtBuildersArgs<E, D> getBuildersArgs() {
        return this.buildersArgs;
    }

    public void setRefreshTokenArgs(Oauth2ServiceRefreshTokenArgs refreshTokenArgs) {
        this.refreshTokenArgs = refreshTokenArgs;
    }

    public void setBuildersArgs(Oauth2ServiceEntityAndJwtBuildersArgs<E, D> buildersArgs) {
        this.buildersArgs = buildersArgs;
    }

    /**
     * Two holders are equal when each nested object is equal or both are null. Because generic
     * types are erased at run time, holders declared with different E and D still compare equal if
     * their fields do.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Oauth2ServiceRefreshTokenArgsWithBuilders)) {
            return false;
        } else {
            // The raw cast is unchecked but cannot fail, since the instanceof test above already
            // passed; a wildcard view is enough because only getters are called on it.
            Oauth2ServiceRefreshTokenArgsWithBuilders<?, ?> other = (Oauth2ServiceRefreshTokenArgsWithBuilders)o;
            // The other object must accept this one as well, which keeps the relation symmetric
            // across subclasses.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$refreshTokenArgs = this.getRefreshTokenArgs();
                Object other$refreshTokenArgs = other.getRefreshTokenArgs();
                if (this$refreshTokenArgs == null) {
                    if (other$refreshTokenArgs != null) {
                        return false;
                    }
                } else if (!this$refreshTokenArgs.equals(other$refreshTokenArgs)) {
                    return false;
                }

                Object this$buildersArgs = this.getBuildersArgs();
                Object other$buildersArgs = other.getBuildersArgs();
                if (this$buildersArgs == null) {
                    if (other$buildersArgs != null) {
                        return false;
                    }
                } else if (!this$buildersArgs.equals(other$buildersArgs)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof Oauth2ServiceRefreshTokenArgsWithBuilders;
    }

    /**
     * With both fields null the hash is (1*59+43)*59+43 = 6061; a non-null field contributes its
     * own hashCode in the same slot.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $refreshTokenArgs = this.getRefreshTokenArgs();
        result = result * 59 + ($refreshTokenArgs == null ? 43 : $refreshTokenArgs.hashCode());
        Object $buildersArgs = this.getBuildersArgs();
        result = result * 59 + ($buildersArgs == null ? 43 : $buildersArgs.hashCode());
        return result;
    }

    /**
     * Each nested object prints through its own toString.
     */
    public String toString() {
        return "Oauth2ServiceRefreshTokenArgsWithBuilders(refreshTokenArgs=" + this.getRefreshTokenArgs() + ", buildersArgs=" + this.getBuildersArgs() + ")";
    }
}
