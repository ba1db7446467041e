/*
 * Carries the inputs for persisting a freshly built token pair: a JwtBuildInfo, two functions that
 * turn a JwtBuildInfo into an Oauth2AccessToken entity and an Oauth2RefreshToken entity, and a
 * previous access-token entity. The class only stores these values and never applies the functions
 * itself. A caller either passes all four through the full constructor or starts empty and fills
 * fields through setters, so any field may be null until it is set. Equality, hashing and toString
 * all read the fields through the getters in the same fixed order.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2RefreshToken;

import java.util.function.Function;

public class Oauth2ServicePersistTokenArgsWithEntityTokenBuilders {
    private JwtBuildInfo jwtBuildInfo;
    /**
     * Applied by whoever reads this holder, normally to the JwtBuildInfo kept alongside it, to
     * produce the access-token entity.
     */
    private Function<JwtBuildInfo, Oauth2AccessToken> accessTokenEntityBuilder;
    private Function<JwtBuildInfo, Oauth2RefreshToken> refreshTokenEntityBuilder;
    /**
     * Null is a legal value here, and equals treats two null old tokens as matching.
     */
    private Oauth2AccessToken oldAccessJwt;
    public Oauth2ServicePersistTokenArgsWithEntityTokenBuilders(JwtBuildInfo jwtBuildInfo, Function<JwtBuildInfo, Oauth2AccessToken> accessTokenEntityBuilder, Function<JwtBuildInfo, Oauth2RefreshToken> refreshTokenEntityBuilder, Oauth2AccessToken oldAccessJwt) {
        this.jwtBuildInfo = jwtBuildInfo;
        this.accessTokenEntityBuilder = accessTokenEntityBuilder;
        this.refreshTokenEntityBuilder = refreshTokenEntityBuilder;
        this.oldAccessJwt = oldAccessJwt;
    }

    /**
     * Leaves every field null, so the builders must be set before anything tries to apply them.
     */
    public Oauth2ServicePersistTokenArgsWithEntityTokenBuilders() {
    }

    public JwtBuildInfo getJwtBuildInfo() {
        return this.jwtBuildInfo;
    }

    public Function<JwtBuildInfo, Oauth2AccessToken> getAccessTokenEntityBuilder() {
        return this.accessTokenEntityBuilder;
    }

    public Function<JwtBuildInfo, Oauth2RefreshToken> getRefreshTokenEntityBuilder() {
        return this.refreshTokenEntityBuilder;
    }

    public Oauth2AccessToken getOldAccessJwt() {
        return this.oldAccessJwt;
    }

    public void setJwtBuildInfo(JwtBuildInfo jwtBuildInfo) {
        this.jwtBuildInfo = jwtBuildInfo;
    }

    public void setAccessTokenEntityBuilder(Function<JwtBuildInfo, Oauth2AccessToken> accessTokenEntityBuilder) {
        this.accessTokenEntityBuilder = accessTokenEntityBuilder;
    }

    public void setRefreshTokenEntityBuilder(Function<JwtBuildInfo, Oauth2RefreshToken> refreshTokenEntityBuilder) {
        this.refreshTokenEntityBuilder = refreshTokenEntityBuilder;
    }

    public void setOldAccessJwt(Oauth2AccessToken oldAccessJwt) {
        this.oldAccessJwt = oldAccessJwt;
    }

    /**
     * Compares the four fields in turn and returns false at the first one that differs, with null
     * matching only null. The function fields go through their own equals, so unless those objects
     * define one, two holders match only when they share the very same builder instances.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Oauth2ServicePersistTokenArgsWithEntityTokenBuilders other)) {
            return false;
        } else if (!other.canEqual(this)) {
            return false;
        } else {
            Object thisJwtBuildInfo = this.getJwtBuildInfo();
            Object otherJwtBuildInfo = other.getJwtBuildInfo();
            if (thisJwtBuildInfo == null) {
                if (otherJwtBuildInfo != null) {
                    return false;
                }
            } else if (!thisJwtBuildInfo.equals(otherJwtBuildInfo)) {
                return false;
            }

            Object thisAccessTokenEntityBuilder = this.getAccessTokenEntityBuilder();
            Object otherAccessTokenEntityBuilder = other.getAccessTokenEntityBuilder();
            if (thisAccessTokenEntityBuilder == null) {
                if (otherAccessTokenEntityBuilder != null) {
                    return false;
                }
            } else if (!thisAccessTokenEntityBuilder.equals(otherAccessTokenEntityBuilder)) {
                return false;
            }

            Object thisRefreshTokenEntityBuilder = this.getRefreshTokenEntityBuilder();
            Object otherRefreshTokenEntityBuilder = other.getRefreshTokenEntityBuilder();
            if (thisRefreshTokenEntityBuilder == null) {
                if (otherRefreshTokenEntityBuilder != null) {
                    return false;
                }
            } else if (!thisRefreshTokenEntityBuilder.equals(otherRefreshTokenEntityBuilder)) {
                return false;
            }

            Object thisOldAccessJwt = this.getOldAccessJwt();
            Object otherOldAccessJwt = other.getOldAccessJwt();
            if (thisOldAccessJwt == null) {
                if (otherOldAccessJwt != null) {
                    return false;
                }
            } else if (!thisOldAccessJwt.equals(otherOldAccessJwt)) {
                return false;
            }

            return true;
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof Oauth2ServicePersistTokenArgsWithEntityTokenBuilders;
    }

    /**
     * Folds the four field hashes in the same order as equals, multiplying by 59 and using 43 for
     * null; with every field null the value steps 1 → 102 → 6061 → 357642 → 21100921. A setter
     * call changes the hash, so an instance should not be mutated while it sits in a hash-based
     * collection.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $jwtBuildInfo = this.getJwtBuildInfo();
        result = result * 59 + ($jwtBuildInfo == null ? 43 : $jwtBuildInfo.hashCode());
        Object $accessTokenEntityBuilder = this.getAccessTokenEntityBuilder();
        result = result * 59 + ($accessTokenEntityBuilder == null ? 43 : $accessTokenEntityBuilder.hashCode());
        Object $refreshTokenEntityBuilder = this.getRefreshTokenEntityBuilder();
        result = result * 59 + ($refreshTokenEntityBuilder == null ? 43 : $refreshTokenEntityBuilder.hashCode());
        Object $oldAccessJwt = this.getOldAccessJwt();
        result = result * 59 + ($oldAccessJwt == null ? 43 : $oldAccessJwt.hashCode());
        return result;
    }

    /**
     * The builder functions print whatever string form their objects produce.
     */
    public String toString() {
        return "Oauth2ServicePersistTokenArgsWithEntityTokenBuilders(jwtBuildInfo=" + this.getJwtBuildInfo() + ", accessTokenEntityBuilder=" + this.getAccessTokenEntityBuilder() + ", refreshTokenEntityBuilder=" + this.getRefreshTokenEntityBuilder() + ", oldAccessJwt=" + this.getOldAccessJwt() + ")";
    }
}
