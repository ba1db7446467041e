/*
 * Issues and reads the HMAC-signed JSON Web Tokens behind OAuth2 access and refresh tokens, and
 * maps them into the token response and the stored token entities. The one-argument builders carry
 * the shared claims and the signing key, and every user and device overload delegates to them
 * before adding an identity claim. parseJwt rebuilds the key with the same buildSigningKey, so
 * verification needs the same signing key and resource id used to sign. The mapping methods take
 * the compacted strings, ids and parsed access JWT from JwtBuildInfo, so those must be stored
 * there before they are called.
 */
package com.privora.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2ClientDetails;
import com.privora.core.entities.Oauth2RefreshToken;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.security.oauth2.JwtBuildInfo;
import com.privora.core.security.oauth2.Oauth2ClientCredentialsInput;
import com.privora.core.security.oauth2.Oauth2TokenResponse;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultJwsHeader;
import io.jsonwebtoken.jackson.io.JacksonSerializer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class SecurityUtil {

	/**
	 * The class has only static helpers, so the private constructor prevents instances.
	 */
	private SecurityUtil() {
		
	}
	
	
	public static Oauth2ClientCredentialsInput extractClientCredentialsFromAuthorization(String authorization) {
		// Drops the scheme word by taking the second space-separated part. Without a space this
		// throws ArrayIndexOutOfBoundsException.
		String hash = authorization.split(" ")[1];
		
		// Bad base64 throws IllegalArgumentException, and the bytes are read in the platform
		// default charset.
		String decodedHash = new String(Base64.getDecoder().decode(hash));
		
		// Decoded "app:pw" gives clientId "app" and secret "pw". A secret containing a colon is
		// cut at it, and text with no colon fails on index 1.
		String[] clientParts = decodedHash.split(":");
		
		String clientId = clientParts[0];
		String clientSecret = clientParts[1];
		
		return new Oauth2ClientCredentialsInput(clientId, clientSecret);
		
	}
	
	/**
	 * Returns "k1:api" for "k1" and "api". Signing and parsing both derive their key here, so
	 * changing the format stops existing tokens verifying.
	 */
	public static String buildSigningKey(String signingKey, String resourceId) {
		return String.format("%s:%s", signingKey, resourceId);
	}
	
	
	/**
	 * Starts from the signed base builder and, only for a non-null user, adds the user object as
	 * "user" and its username as "username".
	 */
	public static JwtBuilder buildJwtAccessToken(JwtBuildInfo jwtBuildInfo, UserDto user) {
		JwtBuilder jwtBuilder = buildJwtAccessToken(jwtBuildInfo);
		
		if (user != null) {
			jwtBuilder = jwtBuilder
					.serializeToJsonWith(new JacksonSerializer<>(new ObjectMapper().registerModule(new JavaTimeModule())))
					.claim("user", user)
					.claim("username", user.getUsername());
		}
		
		return jwtBuilder;
	}
	
	/**
	 * Adds the device serial as "username" on top of the signed base builder when a device is
	 * given.
	 */
	public static JwtBuilder buildJwtAccessToken(JwtBuildInfo jwtBuildInfo, DeviceDto device) {
		
		JwtBuilder jwtBuilder = buildJwtAccessToken(jwtBuildInfo);
	
		if (device != null) {
			jwtBuilder = jwtBuilder				
				.claim("username", device.getSerial());
		}
		
		
		return jwtBuilder;				
	}
	
	/**
	 * Returns an unfinished builder, so the caller must call compact() to get the token string.
	 */
	public static JwtBuilder buildJwtAccessToken(JwtBuildInfo jwtBuildInfo) {
		
		String accessTokenId = jwtBuildInfo.getAccessTokenId();
		
		String signingKey = jwtBuildInfo.getArgs().getAppSecurityInfo().getSigningKey();
		String securityRealm = jwtBuildInfo.getArgs().getAppSecurityInfo().getSecurityRealm();
		String resourceId = jwtBuildInfo.getArgs().getAppSecurityInfo().getResourceId();	
		
		Oauth2ClientDetails oauth2ClientDetails = jwtBuildInfo.getClientDetails();

		String strKey = buildSigningKey(signingKey, resourceId);
		
		Instant currentInstant = Instant.now();

		Date currentDateTime = Date.from(currentInstant);
		// Both dates come from one instant, so a validity of 600 seconds sets the expiry exactly
		// ten minutes after the issue time.
		Date expirationDateTime = Date.from(Instant.from(currentInstant).plus(oauth2ClientDetails.getAccessTokenValidity().intValue(), ChronoUnit.SECONDS));
		
		// The joined key text is decoded as base64 into HMAC key bytes, exactly as parseJwt
		// decodes it.
		byte[] apiKeySecretBytes = DatatypeConverter.parseBase64Binary(strKey);
		SecretKeySpec key = new SecretKeySpec(apiKeySecretBytes, SignatureAlgorithm.HS256.getJcaName());
		
		
		JwtBuilder jwtBuilder =  Jwts.builder()
				.setId(accessTokenId)
				.setIssuedAt(currentDateTime)
				.setIssuer(securityRealm)
				.setSubject("Access Token")
				.signWith(key)
				.setExpiration(expirationDateTime)
				.claim("scope", oauth2ClientDetails.getScope())
				;
		
		return jwtBuilder;				
	}
	
	/**
	 * Adds the username claim to the signed refresh builder only when a user is given.
	 */
	public static JwtBuilder buildJwtRefreshToken(JwtBuildInfo jwtBuildInfo, UserDto user) {
		
		JwtBuilder jwtBuilder = buildJwtRefreshToken(jwtBuildInfo);
		
		if (user != null) {
			jwtBuilder = jwtBuilder
					.claim("username", user.getUsername());
		}
		
		return jwtBuilder;
	}
	
	public static JwtBuilder buildJwtRefreshToken(JwtBuildInfo jwtBuildInfo, DeviceDto device) {
		
		return buildJwtRefreshToken(jwtBuildInfo);
	}
	
	/**
	 * Like the access builder, but with the refresh id and validity, a "Refresh Token" subject and
	 * no scope claim.
	 */
	public static JwtBuilder buildJwtRefreshToken(JwtBuildInfo jwtBuildInfo) {
		
		String tokenId = jwtBuildInfo.getRefreshTokenId();
		
		String signingKey = jwtBuildInfo.getArgs().getAppSecurityInfo().getSigningKey();
		String securityRealm = jwtBuildInfo.getArgs().getAppSecurityInfo().getSecurityRealm();
		String resourceId = jwtBuildInfo.getArgs().getAppSecurityInfo().getResourceId();
		
		Oauth2ClientDetails oauth2ClientDetails = jwtBuildInfo.getClientDetails();

		String strKey = buildSigningKey(signingKey, resourceId);
		
		Instant currentInstant = Instant.now();
		Date currentDateTime = Date.from(currentInstant);
		Date expirationDateTime = Date.from(Instant.from(currentInstant).plus(oauth2ClientDetails.getRefreshTokenValidity().intValue(), ChronoUnit.SECONDS));
		
		byte[] apiKeySecretBytes = DatatypeConverter.parseBase64Binary(strKey);
		SecretKeySpec key = new SecretKeySpec(apiKeySecretBytes, SignatureAlgorithm.HS256.getJcaName());
		
		JwtBuilder jwtBuilder =  Jwts.builder()
				.setId(tokenId)
				.setIssuedAt(currentDateTime)
				.setIssuer(securityRealm)
				.setSubject("Refresh Token")
				.signWith(key)
				.setExpiration(expirationDateTime);
			
		return jwtBuilder;				
	}
	
	/**
	 * parseClaimsJws throws for an unsigned token, a wrong signature or, by jjwt's default, an
	 * expired token.
	 */
	public static Jwt<DefaultJwsHeader, Map<String, Object>> parseJwt(String signingKey,
			String resourceId,
			String strJwt) {
	
		String strKey = buildSigningKey(signingKey, resourceId);
		
		Jwt<DefaultJwsHeader, Map<String, Object>> jwt = (Jwt) Jwts.parserBuilder()
		.setSigningKey(DatatypeConverter.parseBase64Binary(strKey))
		.build()
		.parseClaimsJws(strJwt);
		
		return jwt;
		
	}
	
	/**
	 * Returns the seconds between now and the "exp" claim: exp 2500 read at 2000 gives 500. It
	 * falls over time, and a missing "exp" throws NullPointerException.
	 */
	public static Long extractExpiresInFromJwt(
			Jwt<DefaultJwsHeader, Map<String, Object>> jwt) {
		
		Map<String, Object> accessTokenBodyMap = jwt.getBody();
		
		long iat = Instant.now().getEpochSecond();
		long exp = Long.parseLong(accessTokenBodyMap.get("exp").toString());

		return exp - iat;
	}
	
	public static Oauth2TokenResponse buildOauth2TokenResponseFromJwt(
			JwtBuildInfo jwtBuildInfo,
			UserDto user) {
		Oauth2TokenResponse tokenResponse = buildOauth2TokenResponseFromJwt(jwtBuildInfo);
		tokenResponse.setUser(user);
		return tokenResponse;
	}
	
	/**
	 * Sets only the two token strings and leaves the expiry, scope, jti and token type empty.
	 */
	public static Oauth2TokenResponse buildOauth2TokenResponseFromJwt(
			JwtBuildInfo jwtBuildInfo,
			DeviceDto device) {
		
		String strAccessJwt = jwtBuildInfo.getAccessToken();
		String strRefreshJwt = jwtBuildInfo.getRefreshToken();
		
		Oauth2TokenResponse tokenResponse = new Oauth2TokenResponse();
		tokenResponse.setAccessToken(strAccessJwt);
		tokenResponse.setRefreshToken(strRefreshJwt);
		
		return tokenResponse;
	}
	
	/**
	 * Needs the parsed access JWT in the build info. A missing "scope" or "jti" claim throws
	 * NullPointerException.
	 */
	public static Oauth2TokenResponse buildOauth2TokenResponseFromJwt(
			JwtBuildInfo jwtBuildInfo
			) {
		
		String strAccessJwt = jwtBuildInfo.getAccessToken();
		String strRefreshJwt = jwtBuildInfo.getRefreshToken();
		Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt = jwtBuildInfo.getAccessJwt();
		
		Map<String, Object> accessTokenBodyMap = accessJwt.getBody();
		
		Oauth2TokenResponse tokenResponse = new Oauth2TokenResponse();
		tokenResponse.setAccessToken(strAccessJwt);
		tokenResponse.setRefreshToken(strRefreshJwt);
		tokenResponse.setExpiresIn(extractExpiresInFromJwt(accessJwt));
		tokenResponse.setScope(accessTokenBodyMap.get("scope").toString());
		tokenResponse.setJti(accessTokenBodyMap.get("jti").toString());
		tokenResponse.setTokenType("Bearer");
		
		return tokenResponse;
	}	
	
	public static Oauth2AccessToken buildOauth2AccessTokenFromJwt(
			JwtBuildInfo jwtBuildInfo,
			UserDto userDto) {
		
		Oauth2AccessToken accessToken = buildOauth2AccessTokenFromJwt(jwtBuildInfo);
		
		if (userDto != null) {
			accessToken.setUsername(userDto.getUsername());
		}
		
		return accessToken;
	}

	public static Oauth2AccessToken buildOauth2AccessTokenFromJwt(
			JwtBuildInfo jwtBuildInfo,
			DeviceDto deviceDto) {
		
		Oauth2AccessToken accessToken = buildOauth2AccessTokenFromJwt(jwtBuildInfo);
		
		if (deviceDto != null) {
			accessToken.setUsername(deviceDto.getSerial());
		}		
		
		return accessToken;
	}	
	
	
	/**
	 * Builds the stored access-token record; the token is kept as bytes in the platform default
	 * charset.
	 */
	public static Oauth2AccessToken buildOauth2AccessTokenFromJwt(
			JwtBuildInfo jwtBuildInfo
			) {
		
		String accessTokenId = jwtBuildInfo.getAccessTokenId();
		
		String strAccessJwt = jwtBuildInfo.getAccessToken();
		Oauth2ClientDetails clientDetails = jwtBuildInfo.getClientDetails();
		Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt = jwtBuildInfo.getAccessJwt();
		String refreshTokenId = jwtBuildInfo.getRefreshTokenId();
		
		Map<String, Object> accessTokenBodyMap = accessJwt.getBody();
		
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.setTokenId(accessTokenId);
		// For a token built by buildJwtAccessToken from this build info, "jti" matches the token
		// id set above.
		accessToken.setAuthenticationId(accessTokenBodyMap.get("jti").toString());
		accessToken.setClientId(clientDetails.getClientId());
		accessToken.setRefreshToken(refreshTokenId);
		accessToken.setToken(strAccessJwt.getBytes());					
		
		return accessToken;
	}
	
	/**
	 * Sets the username on the base refresh record when a user is given.
	 */
	public static Oauth2RefreshToken buildOauth2RefreshTokenFromJwt(
			JwtBuildInfo jwtBuildInfo,
			UserDto userDto
			) {
		Oauth2RefreshToken refreshToken = buildOauth2RefreshTokenFromJwt(jwtBuildInfo);
		if (userDto != null) {
			refreshToken.setUsername(userDto.getUsername());
		}
		
		return refreshToken;
	}
	
	public static Oauth2RefreshToken buildOauth2RefreshTokenFromJwt(
			JwtBuildInfo jwtBuildInfo,
			DeviceDto deviceDto
			) {
		Oauth2RefreshToken refreshToken = buildOauth2RefreshTokenFromJwt(jwtBuildInfo);
		if (deviceDto != null) {
			refreshToken.setUsername(deviceDto.getSerial());
		}
		
		return refreshToken;		
		
	}	
	
	/**
	 * Builds the refresh record from the build info: its id, the compacted token as
	 * default-charset bytes and the client's id.
	 */
	public static Oauth2RefreshToken buildOauth2RefreshTokenFromJwt(
			JwtBuildInfo jwtBuildInfo
			) {
		
		String refreshTokenId = jwtBuildInfo.getRefreshTokenId();
		
		String strRefreshJwt = jwtBuildInfo.getRefreshToken();
		Oauth2ClientDetails clientDetails = jwtBuildInfo.getClientDetails();
		
		Oauth2RefreshToken refreshToken = new Oauth2RefreshToken();
		refreshToken.setTokenId(refreshTokenId);
		refreshToken.setToken(strRefreshJwt.getBytes());
		refreshToken.setClientId(clientDetails.getClientId());
				
		return refreshToken;
	}		
	

}
