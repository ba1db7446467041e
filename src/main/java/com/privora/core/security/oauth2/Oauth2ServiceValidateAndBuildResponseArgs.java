/*
 * Bundles the values used together when a token response is built: the stored refresh-token and
 * access-token entities, the client credentials input, the refresh-token arguments, a DTO of type
 * D, and a function that turns a JwtBuildInfo plus that DTO into an Oauth2TokenResponse. The type
 * parameter E is bounded by IPassword but no field uses it. Every field starts null under the
 * no-argument constructor and can be replaced through setters. Equals, hashCode and toString all
 * walk the six fields in declaration order.
 */
package com.privora.core.security.oauth2;

import com.privora.core.entities.IPassword;
import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2RefreshToken;

import java.io.Serializable;
import java.util.function.BiFunction;

public class Oauth2ServiceValidateAndBuildResponseArgs<E extends IPassword, D extends Serializable> {
    /**
     * These are entity forms of the tokens, while the raw refresh-token string sits inside
     * refreshTokenArgs; both are kept, and nothing here checks that they agree.
     */
    private Oauth2RefreshToken refreshToken;
    private Oauth2AccessToken accessToken;
    private Oauth2ClientCredentialsInput clientCredentialsInput;
    private Oauth2ServiceRefreshTokenArgs refreshTokenArgs;
    /**
     * This DTO is the second argument meant for outputBuilder, which the holder stores but never
     * calls.
     */
    private D entityDto;
    /**
     * The function takes a JwtBuildInfo and the DTO and returns the response; no JwtBuildInfo is
     * stored here, so whoever applies the function must supply one.
     */
    private BiFunction<JwtBuildInfo, D, Oauth2TokenResponse> outputBuilder;

    public Oauth2ServiceValidateAndBuildResponseArgs(Oauth2RefreshToken refreshToken, Oauth2AccessToken accessToken, Oauth2ClientCredentialsInput clientCredentialsInput, Oauth2ServiceRefreshTokenArgs refreshTokenArgs, D entityDto, BiFunction<JwtBuildInfo, D, Oauth2TokenResponse> outputBuilder) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.clientCredentialsInput = clientCredentialsInput;
        this.refreshTokenArgs = refreshTokenArgs;
        this.entityDto = entityDto;
        this.outputBuilder = outputBuilder;
    }

    public Oauth2ServiceValidateAndBuildResponseArgs() {
    }

    public Oauth2RefreshToken getRefreshToken() {
        return this.refreshToken;
    }

    public Oauth2AccessToken getAccessToken() {
        return this.accessToken;
    }

    public Oauth2ClientCredentialsInput getClientCredentialsInput() {
        return this.clientCredentialsInput;
    }

    public Oauth2ServiceRefreshTokenArgs getRefreshTokenArgs() {
        return this.refreshTokenArgs;
    }

    public D getEntityDto() {
        return this.entityDto;
    }

    public BiFunction<JwtBuildInfo, D, Oauth2TokenResponse> getOutputBuilder() {
        return this.outputBuilder;
    }

    public void setRefreshToken(Oauth2RefreshToken refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAccessToken(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setClientCredentialsInput(Oauth2ClientCredentialsInput clientCredentialsInput) {
        this.clientCredentialsInput = clientCredentialsInput;
    }

    public void setRefreshTokenArgs(Oauth2ServiceRefreshTokenArgs refreshTokenArgs) {
        this.refreshTokenArgs = refreshTokenArgs;
    }

    public void setEntityDto(D entityDto) {
        this.entityDto = entityDto;
    }

    public void setOutputBuilder(BiFunction<JwtBuildInfo, D, Oauth2TokenResponse> outputBuilder) {
        this.outputBuilder = outputBuilder;
    }

    /**
     * Checks all six fields, with null matching only null, and stops at the first difference. The
     * DTO and the output function compare through their own equals, so two holders carrying
     * distinct but equivalent lambdas are unequal unless the function objects define equals.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Oauth2ServiceValidateAndBuildResponseArgs<?, ?> other)) {
            return false;
        } else if (!other.canEqual(this)) {
            return false;
        } else {
            Object this$refreshToken = this.getRefreshToken();
            Object other$refreshToken = other.getRefreshToken();
            if (this$refreshToken == null) {
                if (other$refreshToken != null) {
                    return false;
                }
            } else if (!this$refreshToken.equals(other$refreshToken)) {
                return false;
            }

            Object this$accessToken = this.getAccessToken();
            Object other$accessToken = other.getAccessToken();
            if (this$accessToken == null) {
                if (other$accessToken != null) {
                    return false;
                }
            } else if (!this$accessToken.equals(other$accessToken)) {
                return false;
            }

            Object this$clientCredentialsInput = this.getClientCredentialsInput();
            Object other$clientCredentialsInput = other.getClientCredentialsInput();
            if (this$clientCredentialsInput == null) {
                if (other$clientCredentialsInput != null) {
                    return false;
                }
            } else if (!this$clientCredentialsInput.equals(other$clientCredentialsInput)) {
                return false;
            }

            Object this$refreshTokenArgs = this.getRefreshTokenArgs();
            Object other$refreshTokenArgs = other.getRefreshTokenArgs();
            if (this$refreshTokenArgs == null) {
                if (other$refreshTokenArgs != null) {
                    return false;
                }
            } else if (!this$refreshTokenArgs.equals(other$refreshTokenArgs)) {
                return false;
            }

            Object this$entityDto = this.getEntityDto();
            Object other$entityDto = other.getEntityDto();
            if (this$entityDto == null) {
                if (other$entityDto != null) {
                    return false;
                }
            } else if (!this$entityDto.equals(other$entityDto)) {
                return false;
            }

            Object this$outputBuilder = this.getOutputBuilder();
            Object other$outputBuilder = other.getOutputBuilder();
            if (this$outputBuilder == null) {
                if (other$outputBuilder != null) {
                    return false;
                }
            } else if (!this$outputBuilder.equals(other$outputBuilder)) {
                return false;
            }

            return true;
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof Oauth2ServiceValidateAndBuildResponseArgs;
    }

    /**
     * Folds the six field hashes with multiplier 59 and 43 for null. With all fields null the
     * running value reaches 1244954382 after five fields, and the sixth multiplication exceeds the
     * int range and wraps around silently. The result is still deterministic, so equal holders
     * hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $refreshToken = this.getRefreshToken();
        result = result * 59 + ($refreshToken == null ? 43 : $refreshToken.hashCode());
        Object $accessToken = this.getAccessToken();
        result = result * 59 + ($accessToken == null ? 43 : $accessToken.hashCode());
        Object $clientCredentialsInput = this.getClientCredentialsInput();
        result = result * 59 + ($clientCredentialsInput == null ? 43 : $clientCredentialsInput.hashCode());
        Object $refreshTokenArgs = this.getRefreshTokenArgs();
        result = result * 59 + ($refreshTokenArgs == null ? 43 : $refreshTokenArgs.hashCode());
        Object $entityDto = this.getEntityDto();
        result = result * 59 + ($entityDto == null ? 43 : $entityDto.hashCode());
        Object $outputBuilder = this.getOutputBuilder();
        result = result * 59 + ($outputBuilder == null ? 43 : $outputBuilder.hashCode());
        return result;
    }

    /**
     * Concatenates every field's string form, both token entities and the DTO included, in the
     * same order as equals.
     */
    public String toString() {
        return "Oauth2ServiceValidateAndBuildResponseArgs(refreshToken=" + this.getRefreshToken() + ", accessToken=" + this.getAccessToken() + ", clientCredentialsInput=" + this.getClientCredentialsInput() + ", refreshTokenArgs=" + this.getRefreshTokenArgs() + ", entityDto=" + this.getEntityDto() + ", outputBuilder=" + this.getOutputBuilder() + ")";
    }
}
