/*
 * Runs the OAuth2 service against a database. Tokens are created for users through the password
 * grant, for devices by serial and secret, or for the client alone, then refreshed, validated
 * against a URL-to-roles map, looked up and deleted. Assertions check both the service's answers
 * and the oauth_access_token rows, read through find and raw JDBC. Each test starts from setUp,
 * which makes a fresh random signing key, a client allowing password, client-credentials and
 * refresh grants, and an admin user with a slot-machine device in one company. Several tests alter
 * stored rows with SQL updates or merge to reach the expiry, ownership and deleted-entity
 * branches.
 */
package com.privora.core.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2ClientDetails;
import com.privora.core.entities.Oauth2RefreshToken;
import com.privora.core.entities.User;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.BadCredentialsException;
import com.privora.core.exception.DeviceNotFoundException;
import com.privora.core.exception.Oauth2ExpiredTokenException;
import com.privora.core.exception.UserNotFoundException;
import com.privora.core.security.oauth2.AppSecurityInfo;
import com.privora.core.security.oauth2.Oauth2LoginInput;
import com.privora.core.security.oauth2.Oauth2ServiceCreateTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceRefreshTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceValidateTokenArgs;
import com.privora.core.security.oauth2.Oauth2TokenResponse;
import com.privora.core.service.IOauth2Service;
import com.privora.core.util.SecurityUtil;

import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Oauth2ServiceTest extends ServiceTestSupport {

    /**
     * Every client built by client() gets this secret and scope. The scope entries also act as the
     * roles of client-only tokens, as the validation test shows.
     */
    private static final String CLIENT_SECRET = "client-secret";
    private static final String SCOPE = "read,write";
    /**
     * The isASecuredPath test shows that the {id} placeholder matches exactly one path segment
     * under the same HTTP method.
     */
    private static final SecuredHttpRequestUrl DEVICE_URL = new SecuredHttpRequestUrl("/api/devices/{id}", "GET");
    private static final SecuredHttpRequestUrl ADMIN_URL = new SecuredHttpRequestUrl("/api/admin", "POST");

    @Autowired
    private IOauth2Service oauth2Service;

    /**
     * Rebuilt by setUp before each test; the findUserByAccessToken test also changes its resource
     * id.
     */
    private AppSecurityInfo securityInfo;
    private String clientId;
    private User user;
    private Device device;

    @BeforeEach
    void setUp() {
        // A fresh 48-byte random key per test, Base64-encoded, becomes the signing key, so each
        // test's tokens are signed with their own key.
        byte[] key = new byte[48];
        new SecureRandom().nextBytes(key);
        securityInfo = new AppSecurityInfo(Base64.getEncoder().encodeToString(key), "privora", "core",
                String::equals, String::equals);
        // Access tokens of the main client last 3600 seconds and refresh tokens 7200.
        clientId = client("password,client_credentials,refresh_token", 3600, 7200);
        Company company = company();
        user = user(company, RoleDefinedValue.ROLE_ADMIN);
        device = device(pos(company, user), user, DeviceTypeDefinedValue.SLOT_MACHINE, false);
    }

    @Test
    void createTokenForUserByPasswordStoresTheTokenPairAndReplacesTheEarlierSession() {
        // Logging in twice with the same client and user lets the test check that the second login
        // removes the first session's rows.
        Oauth2TokenResponse first = createForUser(user.getUsername(), "secret");
        Oauth2TokenResponse response = createForUser(user.getUsername(), "secret");

        assertThat(response.getTokenType()).isEqualTo("Bearer");
        assertThat(response.getScope()).isEqualTo(SCOPE);
        // A range rather than exactly 3600 allows for seconds passing between issuing the token
        // and building the response.
        assertThat(response.getExpiresIn()).isBetween(3590L, 3600L);
        assertThat(response.getUser().getUsername()).isEqualTo(user.getUsername());
        Oauth2AccessToken stored = find(Oauth2AccessToken.class, response.getJti());
        // The row keeps the JWT as UTF-8 bytes under the response's jti.
        assertThat(new String(stored.getToken(), StandardCharsets.UTF_8)).isEqualTo(response.getAccessToken());
        assertThat(stored.getUsername()).isEqualTo(user.getUsername());
        assertThat(stored.getClientId()).isEqualTo(clientId);
        // Refresh tokens are looked up by token text plus client id. The access row references the
        // refresh row through that row's token id.
        Oauth2RefreshToken refresh = oauth2Service.findRefreshTokenByToken(response.getRefreshToken(), clientId).orElseThrow();
        assertThat(refresh.getTokenId()).isEqualTo(stored.getRefreshToken());
        assertThat(refresh.getUsername()).isEqualTo(user.getUsername());
        assertThat(oauth2Service.findAccessTokenByRefreshToken(refresh.getTokenId(), clientId))
                .get().extracting(Oauth2AccessToken::getTokenId).isEqualTo(response.getJti());
        assertThat(oauth2Service.findAccessTokenByTokenIdAndToken(response.getJti(), response.getAccessToken())).isPresent();
        // A new login removes the earlier access and refresh rows of the same client and user.
        assertThat(find(Oauth2AccessToken.class, first.getJti())).isNull();
        assertThat(oauth2Service.findRefreshTokenByToken(first.getRefreshToken(), clientId)).isEmpty();
        // The same refresh token is not found under a newly created client, so lookups are scoped
        // to the issuing client.
        assertThat(oauth2Service.findRefreshTokenByToken(response.getRefreshToken(), client("password", 60, 60))).isEmpty();
    }

    @Test
    void createTokenRefusesBadCredentialsAGrantTheClientLacksAndUnknownEntities() {
        // BadCredentialsException covers a wrong user password, a wrong client secret, an unknown
        // client id, a client without the password grant, and the implicit grant even though that
        // client lists it. Unknown users and device serials raise not-found exceptions instead.
        assertThatThrownBy(() -> createForUser(user.getUsername(), "wrong"))
                .isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> oauth2Service.createTokenForUser(createArgs(
                authorization(clientId, "wrong"), "password", user.getUsername(), "secret")))
                .isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> oauth2Service.createTokenForUser(createArgs(
                authorization(unique("missing"), CLIENT_SECRET), "password", user.getUsername(), "secret")))
                .isInstanceOf(BadCredentialsException.class);
        String clientCredentialsOnly = client("client_credentials", 60, 0);
        assertThatThrownBy(() -> oauth2Service.createTokenForUser(createArgs(
                authorization(clientCredentialsOnly, CLIENT_SECRET), "password", user.getUsername(), "secret")))
                .isInstanceOf(BadCredentialsException.class);
        String implicitClient = client("implicit", 60, 0);
        assertThatThrownBy(() -> oauth2Service.createTokenForUser(createArgs(
                authorization(implicitClient, CLIENT_SECRET), "implicit", user.getUsername(), "secret")))
                .isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> createForUser(unique("nobody"), "secret"))
                .isInstanceOf(UserNotFoundException.class);
        // An unknown device serial is reported as DeviceNotFoundException, not as bad credentials.
        assertThatThrownBy(() -> oauth2Service.createTokenForDevice(createArgs(
                authorization(clientId, CLIENT_SECRET), "password", unique("serial"), "device-secret")))
                .isInstanceOf(DeviceNotFoundException.class);
    }

    @Test
    void createTokenForDeviceBySerialAndSecretAndForTheClientAlone() {
        // Device tokens store the device serial in both the access and refresh rows, in the place
        // where user tokens store the username.
        Oauth2TokenResponse deviceToken = createForDevice();
        Oauth2AccessToken stored = accessTokenOf(deviceToken.getAccessToken());
        assertThat(stored.getUsername()).isEqualTo(device.getSerial());
        assertThat(oauth2Service.findRefreshTokenByToken(deviceToken.getRefreshToken(), clientId))
                .get().extracting(Oauth2RefreshToken::getUsername).isEqualTo(device.getSerial());

        // A client_credentials request with empty username and password, to a client with null
        // refresh validity, yields a token with no user and no refresh token. Its row has no
        // refresh link, but the response still reports the client's scope.
        String noRefreshClient = client("client_credentials", 600, null);
        Oauth2TokenResponse clientToken = oauth2Service.createTokenForUser(createArgs(
                authorization(noRefreshClient, CLIENT_SECRET), "client_credentials", "", ""));
        assertThat(clientToken.getUser()).isNull();
        assertThat(clientToken.getRefreshToken()).isNull();
        assertThat(clientToken.getScope()).isEqualTo(SCOPE);
        Oauth2AccessToken clientRow = find(Oauth2AccessToken.class, clientToken.getJti());
        assertThat(clientRow.getUsername()).isNull();
        assertThat(clientRow.getRefreshToken()).isNull();
    }

    @Test
    void refreshTokenKeepsAValidAccessTokenAndIssuesANewOneWhenItIsGoneOrExpired() {
        Oauth2TokenResponse created = createForUser(user.getUsername(), "secret");

        // While the stored access token is still valid, refreshing returns the same token pair
        // instead of issuing a new one.
        Oauth2TokenResponse same = oauth2Service.refreshTokenForUser(refreshArgs(created.getRefreshToken()));
        assertThat(same.getAccessToken()).isEqualTo(created.getAccessToken());
        assertThat(same.getRefreshToken()).isEqualTo(created.getRefreshToken());
        assertThat(same.getUser().getUsername()).isEqualTo(user.getUsername());

        // The stored access token expired: a new one is issued under the same refresh token.
        jdbcTemplate.update("UPDATE oauth_access_token SET token = ? WHERE token_id = ?",
                expiredJwt().getBytes(StandardCharsets.UTF_8), created.getJti());
        // Because the stored JWT now fails its expiry check, the refresh deletes the row under the
        // original jti. It writes a new row with the same username, linked to the unchanged
        // refresh token.
        Oauth2TokenResponse renewed = oauth2Service.refreshTokenForUser(refreshArgs(created.getRefreshToken()));
        assertThat(renewed.getAccessToken()).isNotEqualTo(created.getAccessToken());
        assertThat(renewed.getRefreshToken()).isEqualTo(created.getRefreshToken());
        assertThat(find(Oauth2AccessToken.class, created.getJti())).isNull();
        Oauth2AccessToken renewedRow = find(Oauth2AccessToken.class, renewed.getJti());
        assertThat(renewedRow.getUsername()).isEqualTo(user.getUsername());
        assertThat(renewedRow.getRefreshToken()).isEqualTo(
                oauth2Service.findRefreshTokenByToken(created.getRefreshToken(), clientId).orElseThrow().getTokenId());

        Oauth2TokenResponse deviceToken = createForDevice();
        // With the device's access row deleted outright, refresh also issues a new token and keeps
        // the device serial as username.
        oauth2Service.deleteAccessTokenByToken(deviceToken.getAccessToken());
        Oauth2TokenResponse deviceRenewed = oauth2Service.refreshTokenForDevice(refreshArgs(deviceToken.getRefreshToken()));
        assertThat(accessTokenOf(deviceRenewed.getAccessToken()).getUsername()).isEqualTo(device.getSerial());
        assertThat(deviceRenewed.getRefreshToken()).isEqualTo(deviceToken.getRefreshToken());
    }

    @Test
    void refreshTokenRefusesAnExpiredUnknownOrForeignRefreshToken() {
        Oauth2TokenResponse created = createForUser(user.getUsername(), "secret");
        // An expired JWT passed as the refresh token and a refresh token presented by another
        // client both give Oauth2ExpiredTokenException. Only a wrong client secret gives
        // BadCredentialsException.
        assertThatThrownBy(() -> oauth2Service.refreshTokenForUser(refreshArgs(expiredJwt())))
                .isInstanceOf(Oauth2ExpiredTokenException.class);
        Oauth2ServiceRefreshTokenArgs otherClient = refreshArgs(created.getRefreshToken());
        // A newly made client with the refresh grant and valid credentials still cannot use the
        // main client's refresh token.
        otherClient.setAuthorization(authorization(client("refresh_token", 60, 60), CLIENT_SECRET));
        assertThatThrownBy(() -> oauth2Service.refreshTokenForUser(otherClient))
                .isInstanceOf(Oauth2ExpiredTokenException.class);
        Oauth2ServiceRefreshTokenArgs badSecret = refreshArgs(created.getRefreshToken());
        badSecret.setAuthorization(authorization(clientId, "wrong"));
        assertThatThrownBy(() -> oauth2Service.refreshTokenForUser(badSecret))
                .isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void isASecuredPathMatchesExactKeysAndPlaceholderPatternsOfTheSameMethod() {
        // In these cases a match needs the same HTTP method and the same number of segments, with
        // {id} standing for any single segment.
        Map<SecuredHttpRequestUrl, List<String>> urlRolesMap = urlRolesMap();
        assertThat(oauth2Service.isASecuredPath(new SecuredHttpRequestUrl("/api/admin", "POST"), urlRolesMap)).isTrue();
        assertThat(oauth2Service.isASecuredPath(new SecuredHttpRequestUrl("/api/devices/7", "GET"), urlRolesMap)).isTrue();
        assertThat(oauth2Service.isASecuredPath(new SecuredHttpRequestUrl("/api/devices/7", "PUT"), urlRolesMap)).isFalse();
        assertThat(oauth2Service.isASecuredPath(new SecuredHttpRequestUrl("/api/devices/7/items", "GET"), urlRolesMap)).isFalse();
        assertThat(oauth2Service.isASecuredPath(new SecuredHttpRequestUrl("/api/admin", "GET"), urlRolesMap)).isFalse();
    }

    @Test
    void validateOauth2ForUserChecksRolesAndDropsExpiredTokens() {
        Oauth2TokenResponse token = createForUser(user.getUsername(), "secret");
        // The admin passes ADMIN_URL through ROLE_ADMIN, and /api/open passes because it has no
        // entry in the map; the row survives both calls.
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(token.getAccessToken(), ADMIN_URL))).isTrue();
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(token.getAccessToken(),
                new SecuredHttpRequestUrl("/api/open", "GET")))).isTrue();
        assertThat(find(Oauth2AccessToken.class, token.getJti())).isNotNull();

        // Not enough permissions: the path wants a role neither the user nor the client holds.
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(token.getAccessToken(),
                new SecuredHttpRequestUrl("/api/devices/3", "GET")))).isFalse();
        // A failed role check leaves the row in place, so the same token still passes ADMIN_URL
        // afterwards.
        assertThat(find(Oauth2AccessToken.class, token.getJti())).isNotNull();
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(token.getAccessToken(), ADMIN_URL))).isTrue();

        // A correctly signed but expired JWT is answered with false rather than an exception.
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(expiredJwt(), ADMIN_URL))).isFalse();

        // A client-only token holds the client's scope as its roles.
        Oauth2TokenResponse clientToken = oauth2Service.createTokenForUser(createArgs(
                authorization(clientId, CLIENT_SECRET), "client_credentials", "", ""));
        Oauth2ServiceValidateTokenArgs scoped = validateArgs(clientToken.getAccessToken(), ADMIN_URL);
        // validateArgs hands out a mutable copy of the map, so changing ADMIN_URL's roles to
        // "write" affects only this call. "write" is one of the client's scope entries.
        scoped.getUrlRolesMap().put(ADMIN_URL, List.of("write"));
        assertThat(oauth2Service.validateOauth2ForUser(scoped)).isTrue();

        // A stored row bound to another user than the token's claim is refused; a row bound to a
        // user for a token without a username claim counts as expired.
        Oauth2TokenResponse stolen = createForUser(user.getUsername(), "secret");
        // The row is reassigned to a random other username while the JWT still names the original
        // user.
        jdbcTemplate.update("UPDATE oauth_access_token SET user_name = ? WHERE token_id = ?", unique("other"), stolen.getJti());
        assertThatThrownBy(() -> oauth2Service.validateOauth2ForUser(validateArgs(stolen.getAccessToken(), ADMIN_URL)))
                .isInstanceOf(BadCredentialsException.class);
        Oauth2TokenResponse anonymous = oauth2Service.createTokenForUser(createArgs(
                authorization(clientId, CLIENT_SECRET), "client_credentials", "", ""));
        jdbcTemplate.update("UPDATE oauth_access_token SET user_name = ? WHERE token_id = ?", user.getUsername(), anonymous.getJti());
        // Besides returning false, validation deletes the row in this case, as the next assertion
        // checks.
        assertThat(oauth2Service.validateOauth2ForUser(validateArgs(anonymous.getAccessToken(), ADMIN_URL))).isFalse();
        assertThat(find(Oauth2AccessToken.class, anonymous.getJti())).isNull();

        Oauth2TokenResponse third = createForUser(user.getUsername(), "secret");
        // The token is still stored; only the user's DELETED status, written with merge, makes
        // validation raise UserNotFoundException.
        user.setStatus(StatusDefinedValue.DELETED);
        merge(user);
        assertThatThrownBy(() -> oauth2Service.validateOauth2ForUser(validateArgs(third.getAccessToken(), ADMIN_URL)))
                .isInstanceOf(UserNotFoundException.class);
    }

    @Test
    void validateOauth2ForDeviceUsesTheDeviceTypeAsItsRole() {
        Oauth2TokenResponse token = createForDevice();
        // The device's role is its type, SLOT_MACHINE, which the device path requires. ADMIN_URL
        // needs ROLE_ADMIN, which the device lacks.
        assertThat(oauth2Service.validateOauth2ForDevice(validateArgs(token.getAccessToken(),
                new SecuredHttpRequestUrl("/api/devices/3", "GET")))).isTrue();
        assertThat(oauth2Service.validateOauth2ForDevice(validateArgs(token.getAccessToken(), ADMIN_URL))).isFalse();
        // The failed role check left the device's single row in place.
        assertThat(accessTokenRows(device.getSerial())).isEqualTo(1);

        Oauth2TokenResponse again = createForDevice();
        // A DELETED device is reported as DeviceNotFoundException even though its freshly created
        // token is stored.
        device.setStatus(StatusDefinedValue.DELETED);
        merge(device);
        assertThatThrownBy(() -> oauth2Service.validateOauth2ForDevice(validateArgs(again.getAccessToken(), DEVICE_URL)))
                .isInstanceOf(DeviceNotFoundException.class);
    }

    @Test
    void findUserByAccessTokenReturnsTheTokenOwnerWhileTheTokenIsStored() {
        Oauth2TokenResponse token = createForUser(user.getUsername(), "secret");
        // Takes the signing key and resource id separately and returns the owner's DTO while the
        // access row exists.
        assertThat(oauth2Service.findUserByAccessToken(securityInfo.getSigningKey(), securityInfo.getResourceId(),
                token.getAccessToken())).get().satisfies(dto -> {
                    assertThat(dto.getId()).isEqualTo(user.getId());
                    assertThat(dto.getUsername()).isEqualTo(user.getUsername());
                });
        // Once the row is deleted, the still-valid JWT counts as expired.
        oauth2Service.deleteAccessTokenByTokenId(token.getJti());
        assertThatThrownBy(() -> oauth2Service.findUserByAccessToken(securityInfo.getSigningKey(),
                securityInfo.getResourceId(), token.getAccessToken()))
                .isInstanceOf(Oauth2ExpiredTokenException.class);
        // An empty resource id still signs and checks the token with the signing key.
        securityInfo.setResourceId("");
        Oauth2TokenResponse unscoped = createForUser(user.getUsername(), "secret");
        // The "" passed here matches the resource id the token was created under.
        assertThat(oauth2Service.findUserByAccessToken(securityInfo.getSigningKey(), "", unscoped.getAccessToken())).isPresent();
    }

    @Test
    void deleteTokensByClientAndUsernameByRefreshTokenIdAndByToken() {
        Oauth2TokenResponse userToken = createForUser(user.getUsername(), "secret");
        Oauth2TokenResponse deviceToken = createForDevice();
        Oauth2TokenResponse clientToken = oauth2Service.createTokenForUser(createArgs(
                authorization(clientId, CLIENT_SECRET), "client_credentials", "", ""));

        // A null username targets only the client-only rows: the client token's access and refresh
        // rows go, while the user's access row stays.
        oauth2Service.deleteAccessTokenByClientIdAndUsername(clientId, null);
        oauth2Service.deleteRefreshTokenByClientIdAndUsername(clientId, null);
        assertThat(find(Oauth2AccessToken.class, clientToken.getJti())).isNull();
        assertThat(oauth2Service.findRefreshTokenByToken(clientToken.getRefreshToken(), clientId)).isEmpty();
        assertThat(find(Oauth2AccessToken.class, userToken.getJti())).isNotNull();

        // Refresh rows go before access rows here, the reverse of the order above. Either order
        // leaves no rows for the user, and the device's row under the same client survives.
        oauth2Service.deleteRefreshTokenByClientIdAndUsername(clientId, user.getUsername());
        oauth2Service.deleteAccessTokenByClientIdAndUsername(clientId, user.getUsername());
        assertThat(find(Oauth2AccessToken.class, userToken.getJti())).isNull();
        assertThat(oauth2Service.findRefreshTokenByToken(userToken.getRefreshToken(), clientId)).isEmpty();
        assertThat(accessTokenRows(device.getSerial())).isEqualTo(1);

        Oauth2RefreshToken deviceRefresh = oauth2Service.findRefreshTokenByToken(deviceToken.getRefreshToken(), clientId).orElseThrow();
        // Deleting by refresh token id removes the device's access row, which references that
        // refresh token.
        oauth2Service.deleteAccessTokenByRefreshTokenId(deviceRefresh.getTokenId());
        assertThat(accessTokenRows(device.getSerial())).isZero();
    }

    /**
     * Logs in through the password grant with the main client; the tests pass "secret", which
     * setUp's user accepts.
     */
    private Oauth2TokenResponse createForUser(String username, String password) {
        return oauth2Service.createTokenForUser(createArgs(authorization(clientId, CLIENT_SECRET), "password", username, password));
    }

    /**
     * Devices also use the password grant, sending the serial as username and "device-secret" as
     * password.
     */
    private Oauth2TokenResponse createForDevice() {
        return oauth2Service.createTokenForDevice(createArgs(authorization(clientId, CLIENT_SECRET), "password",
                device.getSerial(), "device-secret"));
    }

    /**
     * Bundles the login input, security info, Basic authorization value and grant type into one
     * request object.
     */
    private Oauth2ServiceCreateTokenArgs createArgs(String authorization, String grantType, String username, String password) {
        Oauth2ServiceCreateTokenArgs args = new Oauth2ServiceCreateTokenArgs(new Oauth2LoginInput(username, password));
        args.setAppSecurityInfo(securityInfo);
        args.setAuthorization(authorization);
        args.setGrantType(grantType);
        return args;
    }

    /**
     * Refresh requests start with the main client and the refresh_token grant; tests swap the
     * authorization afterwards to try other clients.
     */
    private Oauth2ServiceRefreshTokenArgs refreshArgs(String refreshToken) {
        Oauth2ServiceRefreshTokenArgs args = new Oauth2ServiceRefreshTokenArgs();
        args.setAppSecurityInfo(securityInfo);
        args.setAuthorization(authorization(clientId, CLIENT_SECRET));
        args.setGrantType("refresh_token");
        args.setRefreshToken(refreshToken);
        return args;
    }

    /**
     * Each call builds a fresh map, so a change made for one validation does not leak into the
     * next.
     */
    private Oauth2ServiceValidateTokenArgs validateArgs(String accessToken, SecuredHttpRequestUrl url) {
        return new Oauth2ServiceValidateTokenArgs(securityInfo, accessToken, url, urlRolesMap());
    }

    /**
     * Copied into a HashMap because Map.of returns an immutable map and one test puts an entry
     * into the result.
     */
    private static Map<SecuredHttpRequestUrl, List<String>> urlRolesMap() {
        return new java.util.HashMap<>(Map.of(
                ADMIN_URL, List.of(RoleDefinedValue.ROLE_ADMIN_AS_STRING),
                DEVICE_URL, List.of(DeviceTypeDefinedValue.SLOT_MACHINE_AS_STRING)));
    }

    /**
     * Persists a client with a unique id, the shared secret and scope, the given comma-separated
     * grants and validities in seconds. A null validity is accepted.
     */
    private String client(String grantTypes, Integer accessValidity, Integer refreshValidity) {
        Oauth2ClientDetails client = new Oauth2ClientDetails();
        client.setClientId(unique("client"));
        client.setClientSecret(CLIENT_SECRET);
        client.setScope(SCOPE);
        client.setAuthorizedGrantTypes(grantTypes);
        client.setAccessTokenValidity(accessValidity);
        client.setRefreshTokenValidity(refreshValidity);
        return persist(client).getClientId();
    }

    /**
     * HTTP Basic header value: "Basic " followed by the Base64 of clientId:secret in UTF-8.
     */
    private static String authorization(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** A JWT signed with the application key whose expiry has already passed. */
    private String expiredJwt() {
        // Builds the key with SecurityUtil.buildSigningKey from the test's signing key and
        // resource id. The token is therefore refused for its expiry, 60 seconds in the past,
        // rather than for its signature.
        byte[] key = DatatypeConverter.parseBase64Binary(
                SecurityUtil.buildSigningKey(securityInfo.getSigningKey(), securityInfo.getResourceId()));
        // A random jti keeps each expired token distinct.
        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setExpiration(Date.from(Instant.now().minusSeconds(60)))
                .signWith(new SecretKeySpec(key, "HmacSHA256"))
                .compact();
    }

    private Oauth2AccessToken accessTokenOf(String token) {
        // The token column holds bytes, so it is cast to CHAR to compare with the JWT text.
        // queryForObject throws if no row or more than one row matches.
        String tokenId = jdbcTemplate.queryForObject(
                "SELECT token_id FROM oauth_access_token WHERE CAST(token AS CHAR) = ?", String.class, token);
        return find(Oauth2AccessToken.class, tokenId);
    }

    private int accessTokenRows(String username) {
        // Counts the main client's access rows for one username, such as a device serial.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oauth_access_token WHERE client_id = ? AND user_name = ?",
                Integer.class, clientId, username);
    }
}
