/*
 * Groups four values that travel together: application security settings, a raw access-token
 * string, a secured request URL, and a map from secured URLs to lists of role names. The holder
 * runs no logic of its own; it only carries the values. Equals and hashCode are value-based over
 * all four fields in declaration order.
 */
package com.privora.core.security.oauth2;

import com.privora.core.security.SecuredHttpRequestUrl;

import java.util.List;
import java.util.Map;

public class Oauth2ServiceValidateTokenArgs {
    private AppSecurityInfo appSecurityInfo;
    private String accessToken;
    private SecuredHttpRequestUrl securedHttpRequestUrl;
    /**
     * Keys are SecuredHttpRequestUrl objects, so a lookup by request URL finds an entry only if
     * that type's equals and hashCode match the stored key; a URL absent from the map yields null
     * from get.
     */
    private Map<SecuredHttpRequestUrl, List<String>> urlRolesMap;

    /**
     * The map reference is stored as given, without a copy, so later changes the caller makes to
     * that map show through getUrlRolesMap and alter this object's equals and hashCode.
     */
    public Oauth2ServiceValidateTokenArgs(AppSecurityInfo appSecurityInfo, String accessToken, SecuredHttpRequestUrl securedHttpRequestUrl, Map<SecuredHttpRequestUrl, List<String>> urlRolesMap) {
        this.appSecurityInfo = appSecurityInfo;
        this.accessToken = accessToken;
        this.securedHttpRequestUrl = securedHttpRequestUrl;
        this.urlRolesMap = urlRolesMap;
    }

    public Oauth2ServiceValidateTokenArgs() {
    }

    public AppSecurityInfo getAppSecurityInfo() {
        return this.appSecurityInfo;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public SecuredHttpRequestUrl getSecuredHttpRequestUrl() {
        return this.securedHttpRequestUrl;
    }

    public Map<SecuredHttpRequestUrl, List<String>> getUrlRolesMap() {
        return this.urlRolesMap;
    }

    public void setAppSecurityInfo(AppSecurityInfo appSecurityInfo) {
        this.appSecurityInfo = appSecurityInfo;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSecuredHttpRequestUrl(SecuredHttpRequestUrl securedHttpRequestUrl) {
        this.securedHttpRequestUrl = securedHttpRequestUrl;
    }

    public void setUrlRolesMap(Map<SecuredHttpRequestUrl, List<String>> urlRolesMap) {
        this.urlRolesMap = urlRolesMap;
    }

    /**
     * Equal only when all four fields match, with null matching only null. The map comparison uses
     * Map.equals, which compares mappings regardless of the map implementation, and the role lists
     * inside compare element by element in order.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Oauth2ServiceValidateTokenArgs other)) {
            return false;
        } else if (!other.canEqual(this)) {
            return false;
        } else {
            Object this$appSecurityInfo = this.getAppSecurityInfo();
            Object other$appSecurityInfo = other.getAppSecurityInfo();
            if (this$appSecurityInfo == null) {
                if (other$appSecurityInfo != null) {
                    return false;
                }
            } else if (!this$appSecurityInfo.equals(other$appSecurityInfo)) {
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

            Object this$securedHttpRequestUrl = this.getSecuredHttpRequestUrl();
            Object other$securedHttpRequestUrl = other.getSecuredHttpRequestUrl();
            if (this$securedHttpRequestUrl == null) {
                if (other$securedHttpRequestUrl != null) {
                    return false;
                }
            } else if (!this$securedHttpRequestUrl.equals(other$securedHttpRequestUrl)) {
                return false;
            }

            Object this$urlRolesMap = this.getUrlRolesMap();
            Object other$urlRolesMap = other.getUrlRolesMap();
            if (this$urlRolesMap == null) {
                if (other$urlRolesMap != null) {
                    return false;
                }
            } else if (!this$urlRolesMap.equals(other$urlRolesMap)) {
                return false;
            }

            return true;
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof Oauth2ServiceValidateTokenArgs;
    }

    /**
     * With all fields null the hash follows 1 → 102 → 6061 → 357642 → 21100921. A non-null map
     * contributes Map.hashCode, the sum of its entry hashes, so mutating the shared map changes
     * this value.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $appSecurityInfo = this.getAppSecurityInfo();
        result = result * 59 + ($appSecurityInfo == null ? 43 : $appSecurityInfo.hashCode());
        Object $accessToken = this.getAccessToken();
        result = result * 59 + ($accessToken == null ? 43 : $accessToken.hashCode());
        Object $securedHttpRequestUrl = this.getSecuredHttpRequestUrl();
        result = result * 59 + ($securedHttpRequestUrl == null ? 43 : $securedHttpRequestUrl.hashCode());
        Object $urlRolesMap = this.getUrlRolesMap();
        result = result * 59 + ($urlRolesMap == null ? 43 : $urlRolesMap.hashCode());
        return result;
    }

    /**
     * Includes each field's string form, with the map rendered by its own toString.
     */
    public String toString() {
        return "Oauth2ServiceValidateTokenArgs(appSecurityInfo=" + this.getAppSecurityInfo() + ", accessToken=" + this.getAccessToken() + ", securedHttpRequestUrl=" + this.getSecuredHttpRequestUrl() + ", urlRolesMap=" + this.getUrlRolesMap() + ")";
    }
}
