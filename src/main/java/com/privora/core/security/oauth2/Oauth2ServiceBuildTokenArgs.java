/*
 * Lombok-generated mutable holder grouping app security info, the authorization string and grant
 * type for token building.
 */
package com.privora.core.security.oauth2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Oauth2ServiceBuildTokenArgs {
    private AppSecurityInfo appSecurityInfo;
    private String authorization;
    private String grantType;
}
