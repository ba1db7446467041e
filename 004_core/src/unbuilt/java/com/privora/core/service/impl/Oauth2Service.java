/*
 * Issues, refreshes, validates and revokes OAuth2 JWT tokens for two kinds of principal: users
 * looked up by username and devices looked up by serial. Each issued token is stored in the
 * oauth_access_token and oauth_refresh_token tables through native Hibernate queries. The public
 * user and device entry points differ only in the loader and DTO mapper they wire into a
 * builder-args object before handing off to the shared generic createToken or refreshToken.
 * createToken checks the principal's password, buildToken checks the client credentials and grant
 * type and produces JWT builders, and persistTokenInDb replaces earlier tokens for the same client
 * and username. refreshToken reuses a still-valid access token or mints a new one bound to the
 * same refresh token, and validateOauth2 checks a presented token against its stored row and the
 * roles required by the matched URL.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Device;
import com.privora.core.entities.IPassword;
import com.privora.core.entities.IRole;
import com.privora.core.entities.Oauth2AccessToken;
import com.privora.core.entities.Oauth2ClientDetails;
import com.privora.core.entities.Oauth2RefreshToken;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.util.DeviceUtil;
import com.privora.core.entities.util.UserUtil;
import com.privora.core.exception.BadCredentialsException;
import com.privora.core.exception.DeviceNotFoundException;
import com.privora.core.exception.NotEnoughPermissionsException;
import com.privora.core.exception.Oauth2ExpiredTokenException;
import com.privora.core.exception.UserNotFoundException;
import com.privora.core.security.SecuredHttpRequestUrl;
import com.privora.core.security.oauth2.JwtBuildInfo;
import com.privora.core.security.oauth2.Oauth2ClientCredentialsInput;
import com.privora.core.security.oauth2.Oauth2LoginInput;
import com.privora.core.security.oauth2.Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders;
import com.privora.core.security.oauth2.Oauth2ServiceCreateTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceCreateTokenArgsWithBuilders;
import com.privora.core.security.oauth2.Oauth2ServiceEntityAndJwtBuildersArgs;
import com.privora.core.security.oauth2.Oauth2ServicePersistTokenArgsWithEntityTokenBuilders;
import com.privora.core.security.oauth2.Oauth2ServiceRefreshTokenArgs;
import com.privora.core.security.oauth2.Oauth2ServiceRefreshTokenArgsWithBuilders;
import com.privora.core.security.oauth2.Oauth2ServiceValidateAndBuildResponseArgs;
import com.privora.core.security.oauth2.Oauth2ServiceValidateTokenArgs;
import com.privora.core.security.oauth2.Oauth2TokenResponse;
import com.privora.core.service.IDeviceService;
import com.privora.core.service.IOauth2Service;
import com.privora.core.service.IUserService;
import com.privora.core.util.SecurityUtil;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.impl.DefaultJwsHeader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.hibernate.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class Oauth2Service implements IOauth2Service {
    /**
     * Every query and save in this class goes through the Hibernate Session unwrapped from this
     * manager, so all of them share the surrounding Spring transaction.
     */
    private final EntityManager entityManager;
    /**
     * Supplies the enabled-user lookup used as the entity loader for user tokens and by
     * findUserByAccessToken.
     */
    private final IUserService userService;
    /**
     * Supplies the enabled-device lookup used as the entity loader for device tokens.
     */
    private final IDeviceService deviceService;

    public Oauth2Service(
            final EntityManager entityManager,
            final IUserService userService,
            final IDeviceService deviceService
    ) {
        this.entityManager = entityManager;
        this.userService = userService;
        this.deviceService = deviceService;
    }

    /**
     * Returns the client row whose client_id equals the given id, or empty when there is none.
     * Callers turn the empty case into BadCredentialsException.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Oauth2ClientDetails> findClientDetailsByClientId(final String clientId) {
        Session session = entityManager.unwrap(Session.class);
        try {
            return Optional.ofNullable((Oauth2ClientDetails) session.createNativeQuery("SELECT cd.*\n" +
                            "  FROM oauth_client_details cd\n" +
                            " WHERE cd.client_id = :clientId\n",
                    Oauth2ClientDetails.class
            ).setParameter("clientId", clientId).getSingleResult());
        } catch (NoResultException ex) {
            return Optional.empty();
        }
    }

    /**
     * Finds the refresh-token row whose token text equals the presented string, but only if some
     * access token of the given client points at it through its refresh_token column. A refresh
     * token whose access rows have been deleted is therefore no longer found.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Oauth2RefreshToken> findRefreshTokenByToken(
            final String refreshToken,
            final String clientId
    ) {
        Session session = entityManager.unwrap(Session.class);
        try {
            return Optional.ofNullable((Oauth2RefreshToken) session.createNativeQuery("" +
                            "    SELECT rt.*\n" +
                            "      FROM oauth_refresh_token rt\n" +
                            "INNER JOIN oauth_access_token at ON rt.token_id = at.refresh_token\n" +
                            "     WHERE CAST(rt.token AS CHAR) = :refreshToken\n" +
                            "       AND at.client_id = :clientId\n",
                    Oauth2RefreshToken.class
            ).setParameter("refreshToken", refreshToken)
            .setParameter("clientId", clientId)
            .getSingleResult());
        } catch (NoResultException ex) {
            return Optional.empty();
        }
    }

    /**
     * The refreshToken argument is the refresh token's id (its token_id), not the JWT text,
     * because oauth_access_token.refresh_token holds that id.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Oauth2AccessToken> findAccessTokenByRefreshToken(
            final String refreshToken,
            final String clientId
    ) {
        Session session = entityManager.unwrap(Session.class);
        try {
            return Optional.ofNullable((Oauth2AccessToken) session.createNativeQuery("SELECT at.*\n" +
                            "  FROM oauth_access_token at\n" +
                            " WHERE at.refresh_token = :refreshToken\n" +
                            "   AND at.client_id = :clientId\n",
                    Oauth2AccessToken.class
            ).setParameter("refreshToken", refreshToken)
            .setParameter("clientId", clientId)
            .getSingleResult());
        } catch (NoResultException ex) {
            return Optional.empty();
        }
    }

    /**
     * Matches on both the JWT id (the jti claim) and the full token text, so a token with a valid
     * jti but different content is not accepted.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Oauth2AccessToken> findAccessTokenByTokenIdAndToken(
            final String tokenId,
            final String token
    ) {
        Session session = entityManager.unwrap(Session.class);
        try {
            return Optional.ofNullable((Oauth2AccessToken) session.createNativeQuery("SELECT at.*\n" +
                            "  FROM oauth_access_token at\n" +
                            " WHERE at.token_id = :tokenId\n" +
                            "   AND CAST(at.token AS CHAR) = :token\n",
                    Oauth2AccessToken.class
            ).setParameter("tokenId", tokenId)
            .setParameter("token", token)
            .getSingleResult());
        } catch (NoResultException ex) {
            return Optional.empty();
        }
    }

    /**
     * Wires the user-specific loader and mapper into the shared refresh flow. No refresh-token
     * entity builder is set, because refreshTokenInDb only saves a new access-token row and keeps
     * the existing refresh token.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Oauth2TokenResponse refreshTokenForUser(final Oauth2ServiceRefreshTokenArgs args) {
        Oauth2ServiceEntityAndJwtBuildersArgs<User, UserDto> entityAndJwtBuilderArgs =
                new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(
                username -> userService.findEnabledByUsername(username)
                        .orElseThrow(UserNotFoundException::new)
        );
        entityAndJwtBuilderArgs.setEntityMapper(UserUtil::buildLoggedInDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);

        Oauth2ServiceRefreshTokenArgsWithBuilders<User, UserDto> refreshTokenArgs =
                new Oauth2ServiceRefreshTokenArgsWithBuilders<>();

        refreshTokenArgs.setRefreshTokenArgs(args);
        refreshTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return refreshToken(refreshTokenArgs);
    }

    /**
     * Same wiring as refreshTokenForUser, but the principal is a device found by serial and mapped
     * to its light DTO.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Oauth2TokenResponse refreshTokenForDevice(final Oauth2ServiceRefreshTokenArgs args) {
        Oauth2ServiceEntityAndJwtBuildersArgs<Device, DeviceDto> entityAndJwtBuilderArgs =
                new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(
                serial -> deviceService.findEnabledBySerial(serial)
                        .orElseThrow(DeviceNotFoundException::new)
        );
        entityAndJwtBuilderArgs.setEntityMapper(DeviceUtil::buildLightDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);

        Oauth2ServiceRefreshTokenArgsWithBuilders<Device, DeviceDto> refreshTokenArgs =
                new Oauth2ServiceRefreshTokenArgsWithBuilders<>();

        refreshTokenArgs.setRefreshTokenArgs(args);
        refreshTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return refreshToken(refreshTokenArgs);
    }

    /**
     * Wires the user loader, the mapper and all token and entity builders, including the
     * refresh-token entity builder that persistTokenInDb needs when a refresh token is issued,
     * into the shared createToken flow.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Oauth2TokenResponse createTokenForUser(final Oauth2ServiceCreateTokenArgs args) {
        Oauth2ServiceEntityAndJwtBuildersArgs<User, UserDto> entityAndJwtBuilderArgs =
                new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(
                username -> userService.findEnabledByUsername(username)
                        .orElseThrow(UserNotFoundException::new)
        );
        entityAndJwtBuilderArgs.setEntityMapper(UserUtil::buildLoggedInDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);
        // The entity builder reads the refresh token's id and text from the build info. The second
        // lambda parameter, named device, is the principal's DTO passed by createToken.
        entityAndJwtBuilderArgs.setRefreshTokenEntityBuilder((jbi, device) ->
                SecurityUtil.buildOauth2RefreshTokenFromJwt(jbi.getRefreshTokenId(), jbi.getRefreshToken(), device)
        );

        Oauth2ServiceCreateTokenArgsWithBuilders<User, UserDto> createTokenArgs =
                new Oauth2ServiceCreateTokenArgsWithBuilders<>();

        createTokenArgs.setCreateTokenArgs(args);
        createTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return createToken(createTokenArgs);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Oauth2TokenResponse createTokenForDevice(final Oauth2ServiceCreateTokenArgs args) {
        Oauth2ServiceEntityAndJwtBuildersArgs<Device, DeviceDto> entityAndJwtBuilderArgs =
                new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(
                serial -> deviceService.findEnabledBySerial(serial)
                        .orElseThrow(DeviceNotFoundException::new)
        );
        entityAndJwtBuilderArgs.setEntityMapper(DeviceUtil::buildLightDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);
        entityAndJwtBuilderArgs.setRefreshTokenEntityBuilder((jbi, device) ->
                SecurityUtil.buildOauth2RefreshTokenFromJwt(jbi.getRefreshTokenId(), jbi.getRefreshToken(), device)
        );

        Oauth2ServiceCreateTokenArgsWithBuilders<Device, DeviceDto>  createTokenArgs =
                new Oauth2ServiceCreateTokenArgsWithBuilders<>();

        createTokenArgs.setCreateTokenArgs(args);
        createTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return createToken(createTokenArgs);
    }

    /**
     * Deletes every access-token row of the client for this username. A null username becomes an
     * empty string, and the LENGTH(:username) = 0 branch then matches rows whose user_name IS
     * NULL. For example, a client_credentials token with username null removes only the client's
     * rows that have no user.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAccessTokenByClientIdAndUsername(final String clientId, final String username) {
        Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("" +
                "DELETE FROM oauth_access_token\n" +
                "      WHERE client_id = :clientId\n" +
                "        AND ((LENGTH(:username) = 0 AND user_name IS NULL) OR user_name = :username)\n")
                .setParameter("clientId", clientId)
                .setParameter("username", Optional.ofNullable(username).orElse(""))
                .executeUpdate();
    }

    /**
     * Removes at most the rows with this exact token id, the jti of the JWT.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAccessTokenByTokenId(String tokenId) {
        Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("" +
                "DELETE FROM oauth_access_token\n" +
                "      WHERE token_id = :tokenId\n")
                .setParameter("tokenId", tokenId)
                .executeUpdate();
    }

    /**
     * Removes every access token issued under the given refresh token id. refreshTokenInDb uses it
     * to drop the old access row before saving its replacement.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAccessTokenByRefreshTokenId(String refreshTokenId) {
        Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("" +
                        "DELETE FROM oauth_access_token\n" +
                        "      WHERE refresh_token = :refreshTokenId\n")
                .setParameter("refreshTokenId", refreshTokenId)
                .executeUpdate();
    }

    /**
     * Removes access rows by their full JWT text. validateOauth2 uses it to discard a token that
     * has expired or no longer matches its stored row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAccessTokenByToken(String token) {
        Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("" +
                        "DELETE FROM oauth_access_token\n" +
                        "      WHERE CAST(token AS CHAR) = :token\n")
                .setParameter("token", token)
                .executeUpdate();
    }

    /**
     * Deletes the refresh-token row referenced by the client's access row for this username, using
     * the same null-to-empty username rule as deleteAccessTokenByClientIdAndUsername. The subquery
     * reads oauth_access_token, so this must run before those access rows are deleted, or the
     * refresh row can no longer be reached.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRefreshTokenByClientIdAndUsername(
            final String clientId,
            final String username
    ) {
        Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("" +
                "DELETE FROM oauth_refresh_token\n" +
                "      WHERE token_id = (\n" +
                "                         SELECT refresh_token\n" +
                "                           FROM oauth_access_token\n" +
                "                          WHERE client_id = :clientId\n" +
                "                            AND ((LENGTH(:username) = 0 AND user_name IS NULL) OR user_name = :username)\n" +
                "                       )\n")
                .setParameter("clientId", clientId)
                .setParameter("username", Optional.ofNullable(username).orElse(""))
                .executeUpdate();
    }

    /**
     * A path counts as secured when getPossibleUrlKeys finds either an exact key or at least one
     * templated key that fits it.
     */
    @Override
    public Boolean isASecuredPath(SecuredHttpRequestUrl securedHttpRequestUrl,
                                  Map<SecuredHttpRequestUrl, List<String>> urlRolesMap
    ) {
        return !getPossibleUrlKeys(securedHttpRequestUrl, urlRolesMap).isEmpty();
    }

    /**
     * Validates a user's access token. A user who is missing or disabled raises
     * UserNotFoundException from the loader, which validateOauth2 does not catch, so it propagates
     * instead of returning false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean validateOauth2ForUser(Oauth2ServiceValidateTokenArgs args) {
        return validateOauth2(
                args,
                username -> userService.findEnabledByUsername(username)
                        .orElseThrow(UserNotFoundException::new)
        );
    }

    /**
     * Device counterpart of validateOauth2ForUser; a missing or disabled device raises
     * DeviceNotFoundException out of the call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean validateOauth2ForDevice(Oauth2ServiceValidateTokenArgs args) {
        return validateOauth2(
                args,
                serial -> deviceService.findEnabledBySerial(serial)
                        .orElseThrow(DeviceNotFoundException::new)
        );
    }

    /**
     * Parses and checks the JWT signature first, then requires a stored row with the same jti and
     * text, and only then loads the user. A missing row raises Oauth2ExpiredTokenException. A
     * disabled or unknown user yields an empty Optional rather than an exception.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<UserDto> findUserByAccessToken(String signingKey, String resourceId, String strAccessToken) {
        Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt =
                SecurityUtil.parseJwt(signingKey, resourceId, strAccessToken);

        Oauth2AccessToken accessToken = findAccessTokenByTokenIdAndToken(
                accessJwt.getBody().get("jti").toString(),
                strAccessToken
        ).orElseThrow(Oauth2ExpiredTokenException::new);

        return userService
                .findEnabledByUsername(accessToken.getUsername())
                .map(UserUtil::buildLoggedInDtoFrom);
    }

    /**
     * Authenticates the client from the Authorization value, checks that the requested grant type
     * is allowed, and returns a JwtBuildInfo holding a fresh access-token id plus JWT builders.
     * Tokens are not yet extracted; callers run fetchTokenFromBuilders afterwards.
     */
    private JwtBuildInfo buildToken(final Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders args) {
        final String authorization = args.getBuildTokenArgs().getAuthorization();
        final BiFunction<String, String, Boolean> clientEncoderMatches =
                args.getBuildTokenArgs().getAppSecurityInfo().getClientEncoderMatches();
        final Oauth2ClientCredentialsInput clientCredentialsInput =
                SecurityUtil.extractClientCredentialsFromAuthorization(authorization);

        final Oauth2ClientDetails clientDetails = findClientDetailsByClientId(clientCredentialsInput.getClientId())
                .orElseThrow(BadCredentialsException::new);

        // clientEncoderMatches takes the raw secret from the request first and the stored secret
        // second. A mismatch is reported like an unknown client.
        if (!clientEncoderMatches.apply(clientCredentialsInput.getClientSecret(), clientDetails.getClientSecret())) {
            throw new BadCredentialsException();
        }

        // The allowed-grant check uses the grant string as given, while the branches below compare
        // it ignoring case.
        if (!clientDetails.getAuthorizedGrantTypes().contains(args.getBuildTokenArgs().getGrantType())) {
            throw new BadCredentialsException();
        }

        // Each call generates a new random access-token id, which the entity builders later store
        // as token_id.
        final JwtBuildInfo jwtBuildInfo = new JwtBuildInfo();
        jwtBuildInfo.setAccessTokenId(UUID.randomUUID().toString());
        jwtBuildInfo.setArgs(args.getBuildTokenArgs());
        jwtBuildInfo.setClientDetails(clientDetails);

        // client_credentials tokens are built from the build info alone with no principal DTO. The
        // password and refresh_token grants use the caller's custom builder, which adds the user
        // or device DTO.
        if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("client_credentials")) {
            jwtBuildInfo.setAccessTokenBuilder(SecurityUtil.buildJwtAccessToken(jwtBuildInfo));
        } else if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("password")) {
            jwtBuildInfo.setAccessTokenBuilder(args.getBuildCustomAccessToken().apply(jwtBuildInfo));
        } else if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("refresh_token")) {
            jwtBuildInfo.setAccessTokenBuilder(args.getBuildCustomAccessToken().apply(jwtBuildInfo));
        } else {
            throw new BadCredentialsException();
        }

        // A refresh token is minted only for non-refresh grants and only when the client's refresh
        // validity is set and positive. For example, a validity of 0 or null gives an access token
        // alone. A refresh_token grant keeps the old refresh token, which refreshToken copies in
        // afterwards.
        if (!args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("refresh_token")
        && clientDetails.getRefreshTokenValidity() != null && clientDetails.getRefreshTokenValidity() > 0) {
            jwtBuildInfo.setRefreshTokenId(UUID.randomUUID().toString());
            jwtBuildInfo.setRefreshTokenBuilder(args.getBuildCustomRefreshToken().apply(jwtBuildInfo));
        }

        return jwtBuildInfo;
    }

    /**
     * Stores a newly issued token pair after removing the client's previous tokens for the same
     * username, so each client and username pair keeps only the latest login.
     */
    private void persistTokenInDb(Oauth2ServicePersistTokenArgsWithEntityTokenBuilders args) {
        Oauth2AccessToken oauth2AccessToken = args.getAccessTokenEntityBuilder().apply(args.getJwtBuildInfo());
        // The refresh-token delete must come first because its subquery finds the refresh id
        // through the access rows deleted on the next line.
        deleteRefreshTokenByClientIdAndUsername(oauth2AccessToken.getClientId(), oauth2AccessToken.getUsername());
        deleteAccessTokenByClientIdAndUsername(oauth2AccessToken.getClientId(), oauth2AccessToken.getUsername());

        Session session = entityManager.unwrap(Session.class);
        session.save(oauth2AccessToken);

        // The refresh-token entity is built and saved only when the build info carries a refresh
        // token string, which is not the case when buildToken skipped it.
        Oauth2RefreshToken oauth2RefreshToken = args.getJwtBuildInfo().getRefreshToken() != null
                ?
                args.getRefreshTokenEntityBuilder().apply(args.getJwtBuildInfo())
                :
                null;

        if (oauth2RefreshToken != null) {
            session.save(oauth2RefreshToken);
        }
    }

    /**
     * Replaces the access token tied to the old refresh token. The refresh-token row is left
     * untouched, so the same refresh token keeps working after this.
     */
    private void refreshTokenInDb(Oauth2ServicePersistTokenArgsWithEntityTokenBuilders args) {
        Oauth2AccessToken oauth2AccessToken = args.getAccessTokenEntityBuilder().apply(args.getJwtBuildInfo());
        Session session = entityManager.unwrap(Session.class);

        // getOldAccessJwt holds the previous access-token entity, and its refresh token value is
        // the refresh id that the delete matches on.
        deleteAccessTokenByRefreshTokenId(args.getOldAccessJwt().getRefreshToken());

        session.save(oauth2AccessToken);
    }

    /**
     * Used when the stored access token is still usable: it checks the client secret, parses the
     * existing access JWT and returns it again together with the existing refresh token, without
     * issuing anything new. Parsing an expired access token lets ExpiredJwtException escape to
     * refreshToken, which then mints a new one.
     */
    private <E extends IPassword, D extends Serializable>
    Oauth2TokenResponse validateAndBuildResponse(Oauth2ServiceValidateAndBuildResponseArgs<E, D> args) {
        final JwtBuildInfo jwtBuildInfo = new JwtBuildInfo();
        final BiFunction<String, String, Boolean> clientEncoderMatches =
                args.getRefreshTokenArgs().getAppSecurityInfo().getClientEncoderMatches();
        final Oauth2ClientDetails clientDetails =
                findClientDetailsByClientId(args.getClientCredentialsInput().getClientId())
                        .orElseThrow(BadCredentialsException::new);

        if (!clientEncoderMatches.apply(args.getClientCredentialsInput().getClientSecret(), clientDetails.getClientSecret())) {
            throw new BadCredentialsException();
        }

        // The stored token is turned back into a string so it can be parsed and returned exactly
        // as it was issued.
        final String strAccessToken = new String(args.getAccessToken().getToken());
        final Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt =
                SecurityUtil.parseJwt(args.getRefreshTokenArgs().getAppSecurityInfo().getSigningKey(),
                        args.getRefreshTokenArgs().getAppSecurityInfo().getResourceId(),
                        strAccessToken);

        // Copies the existing token values and ids into the build info so the output builder
        // returns the same pair the client already holds.
        jwtBuildInfo.setRefreshToken(args.getRefreshTokenArgs().getRefreshToken());
        jwtBuildInfo.setRefreshTokenId(args.getRefreshToken().getTokenId());
        jwtBuildInfo.setAccessToken(strAccessToken);
        jwtBuildInfo.setAccessTokenId(args.getAccessToken().getTokenId());
        jwtBuildInfo.setClientDetails(clientDetails);
        jwtBuildInfo.setArgs(args.getRefreshTokenArgs());
        jwtBuildInfo.setAccessJwt(accessJwt);

        return args.getOutputBuilder().apply(jwtBuildInfo, args.getEntityDto());
    }

    /**
     * Login flow. It loads and checks the principal, builds and extracts the tokens, persists
     * them, and then builds the response from the same build info and DTO.
     */
    private <E extends IPassword, D extends Serializable>
    Oauth2TokenResponse createToken(Oauth2ServiceCreateTokenArgsWithBuilders<E, D> args) {
        final Oauth2LoginInput loginInput = args.getCreateTokenArgs().getLoginInput();
        // An empty username means no principal, as with client_credentials, so the entity and DTO
        // stay null and the password check below is skipped. The username itself must not be null
        // because isEmpty is called on it.
        final E entity = !loginInput.getUsername().isEmpty()
                ?
                args.getBuildersArgs().getEntityLoader().apply(loginInput.getUsername())
                :
                null;

        final D entityDto = !loginInput.getUsername().isEmpty()
                ?
                args.getBuildersArgs().getEntityMapper().apply(entity)
                :
                null;

        // entityEncoderMatches receives the raw password first and the stored password second.
        if (entity != null
                && !args.getCreateTokenArgs().getAppSecurityInfo().getEntityEncoderMatches().apply(loginInput.getPassword(), entity.getPassword())) {
            throw new BadCredentialsException();
        }

        Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders buildTokenArgs = new Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders();
        buildTokenArgs.setBuildTokenArgs(args.getCreateTokenArgs());
        // The custom builders close over the principal DTO, so buildToken never needs to know
        // whether it is building for a user or a device.
        buildTokenArgs.setBuildCustomAccessToken(jbi -> args.getBuildersArgs().getBuildAccessToken().apply(jbi, entityDto));
        buildTokenArgs.setBuildCustomRefreshToken(jbi -> args.getBuildersArgs().getBuildRefreshToken().apply(jbi, entityDto));

        JwtBuildInfo jwtBuildInfo = buildToken(buildTokenArgs);

        // Turns the JWT builders into token strings. This must happen before persisting, because
        // the entity builders and persistTokenInDb read those strings.
        jwtBuildInfo.fetchTokenFromBuilders();

        Oauth2ServicePersistTokenArgsWithEntityTokenBuilders persisTokenArgs = new Oauth2ServicePersistTokenArgsWithEntityTokenBuilders();
        persisTokenArgs.setJwtBuildInfo(jwtBuildInfo);
        persisTokenArgs.setAccessTokenEntityBuilder(jbi ->
                args.getBuildersArgs().getAccessTokenEntityBuilder().apply(jbi, entityDto));
        persisTokenArgs.setRefreshTokenEntityBuilder(jbi ->
                args.getBuildersArgs().getRefreshTokenEntityBuilder().apply(jbi, entityDto));
        persistTokenInDb(persisTokenArgs);

        return args.getBuildersArgs().getOutputBuilder().apply(jwtBuildInfo, entityDto);
    }

    /**
     * Refresh flow. It checks the refresh JWT, finds its stored row and the access row linked to
     * it, and then either returns the current pair or issues a new access token.
     */
    private <E extends IPassword, D extends Serializable>
    Oauth2TokenResponse refreshToken(Oauth2ServiceRefreshTokenArgsWithBuilders<E, D> args) {
        try {
            // Only validity is checked here and the parsed value is discarded. Any failure,
            // whether bad signature, expiry or malformed input, becomes
            // Oauth2ExpiredTokenException.
            SecurityUtil.parseJwt(args.getRefreshTokenArgs().getAppSecurityInfo().getSigningKey(),
                    args.getRefreshTokenArgs().getAppSecurityInfo().getResourceId(),
                    args.getRefreshTokenArgs().getRefreshToken());
        } catch (Exception ex) {
            throw new Oauth2ExpiredTokenException();
        }

        Oauth2ClientCredentialsInput clientCredentialsInput =
                SecurityUtil.extractClientCredentialsFromAuthorization(
                        args.getRefreshTokenArgs().getAuthorization()
                );

        // The lookups are limited to the client named in the Authorization value, so one client
        // cannot refresh another client's token.
        Oauth2RefreshToken refreshToken = findRefreshTokenByToken(
                args.getRefreshTokenArgs().getRefreshToken(),
                clientCredentialsInput.getClientId()
        ).orElseThrow(Oauth2ExpiredTokenException::new);

        Oauth2AccessToken accessToken = findAccessTokenByRefreshToken(
                refreshToken.getTokenId(),
                clientCredentialsInput.getClientId()
        ).orElseThrow(Oauth2ExpiredTokenException::new);

        // The entity is loaded whenever a username is stored, but the DTO is mapped only when that
        // username is also non-empty. An empty stored username therefore still triggers the loader
        // but passes a null DTO on.
        final E entity = accessToken.getUsername() != null
                ?
                args.getBuildersArgs().getEntityLoader().apply(accessToken.getUsername())
                :
                null;

        final D entityDto = accessToken.getUsername() != null && !accessToken.getUsername().isEmpty()
                ?
                args.getBuildersArgs().getEntityMapper().apply(entity)
                :
                null;

        try {
            Oauth2ServiceValidateAndBuildResponseArgs<E, D> validateAndBuildResponseArgs =
                    new Oauth2ServiceValidateAndBuildResponseArgs<>();

            validateAndBuildResponseArgs.setRefreshToken(refreshToken);
            validateAndBuildResponseArgs.setAccessToken(accessToken);
            validateAndBuildResponseArgs.setClientCredentialsInput(clientCredentialsInput);
            validateAndBuildResponseArgs.setRefreshTokenArgs(args.getRefreshTokenArgs());
            validateAndBuildResponseArgs.setEntityDto(entityDto);
            validateAndBuildResponseArgs.setOutputBuilder(args.getBuildersArgs().getOutputBuilder());

            return validateAndBuildResponse(validateAndBuildResponseArgs);
        } catch (ExpiredJwtException ex) {
            Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders buildTokenArgs =
                    new Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders();

            buildTokenArgs.setBuildTokenArgs(args.getRefreshTokenArgs());
            buildTokenArgs.setBuildCustomAccessToken(jbi ->
                    args.getBuildersArgs().getBuildAccessToken().apply(jbi, entityDto));
            buildTokenArgs.setBuildCustomRefreshToken(jbi ->
                    args.getBuildersArgs().getBuildRefreshToken().apply(jbi, entityDto));

            JwtBuildInfo jwtBuildInfo = buildToken(buildTokenArgs);

            // The build info is given the existing refresh token and id so the response and the
            // new access row point to the same refresh token as before.
            jwtBuildInfo.setRefreshToken(args.getRefreshTokenArgs().getRefreshToken());
            jwtBuildInfo.setRefreshTokenId(refreshToken.getTokenId());
            jwtBuildInfo.fetchTokenFromBuilders();

            Oauth2ServicePersistTokenArgsWithEntityTokenBuilders refreshTokenArgs = new Oauth2ServicePersistTokenArgsWithEntityTokenBuilders();
            refreshTokenArgs.setOldAccessJwt(accessToken);
            refreshTokenArgs.setJwtBuildInfo(jwtBuildInfo);
            refreshTokenArgs.setAccessTokenEntityBuilder(jbi ->
                    args.getBuildersArgs().getAccessTokenEntityBuilder().apply(jbi, entityDto));
            // refreshTokenInDb needs only the access-token entity builder, because no
            // refresh-token row is written in this path.
            refreshTokenInDb(refreshTokenArgs);

            return args.getBuildersArgs().getOutputBuilder().apply(jwtBuildInfo, entityDto);
        }
    }

    /**
     * Returns the exact key if the map has one. Otherwise it returns every templated key with the
     * same segment count and HTTP method whose literal parts all appear in the request URL. An
     * empty set means the path is not secured.
     */
    private Set<SecuredHttpRequestUrl> getPossibleUrlKeys(SecuredHttpRequestUrl securedHttpRequestUrl,
                                                          Map<SecuredHttpRequestUrl, List<String>> urlRolesMap) {
        if (urlRolesMap.containsKey(securedHttpRequestUrl)) return Stream.of(securedHttpRequestUrl).collect(Collectors.toSet());

        // Segment counts come from split("/"). For example, "/api/users/42" gives "", "api",
        // "users", "42", so its count is 4.
        int urlToVerifyLength = securedHttpRequestUrl.getUrl().split("/").length;

        // Templated URLs match on segment count, their literal parts and the HTTP method
        return urlRolesMap
                .keySet().stream()
                .filter(shru -> {
                    // Only keys containing a placeholder take part in template matching. A
                    // non-templated key that is not an exact match never matches.
                    if (shru.getUrl().split("/").length == urlToVerifyLength && shru.getUrl().contains("{")) {
                        // For example, "/api/users/{id}" splits on "{" into "/api/users/" and
                        // "id}". Splitting each piece on "}" and keeping the pieces that contain
                        // "/" leaves only "/api/users/", because the placeholder name "id" has no
                        // slash.
                        String[] urlPartsWithoutPlaceholders = shru.getUrl().split("\\{");
                        List<String> urlValidParts = Arrays.stream(urlPartsWithoutPlaceholders)
                                .flatMap(s -> Arrays.stream(s.split("}")).filter(s1 -> s1.contains("/")))
                                .toList();
                        // Each literal piece only has to occur somewhere in the request URL, so
                        // with GET on both sides "/api/users/42" matches "/api/users/{id}".
                        return urlValidParts.stream().allMatch(urlPart -> securedHttpRequestUrl.getUrl().contains(urlPart))
                                && shru.getMethod().equals(securedHttpRequestUrl.getMethod());
                    }
                    return false;
                }).collect(Collectors.toSet());
    }

    /**
     * Returns true when the token is valid and either the path is not secured or the caller holds
     * one of its roles. It returns false for an expired or unknown token, an ambiguous path or
     * missing roles. Loader exceptions and BadCredentialsException are not caught and leave the
     * method.
     */
    private <E extends IRole>
    Boolean validateOauth2(Oauth2ServiceValidateTokenArgs args, Function<String, E> entityLoader) {
        try {
            var accessJwt =
                    SecurityUtil.parseJwt(args.getAppSecurityInfo().getSigningKey(),
                            args.getAppSecurityInfo().getResourceId(),
                            args.getAccessToken());

            // The token must still exist in the table with the same jti and text. A token that was
            // replaced by a later login or refresh is treated as expired.
            Oauth2AccessToken accessToken = findAccessTokenByTokenIdAndToken(
                            accessJwt.getBody().get("jti").toString(),
                            args.getAccessToken()
                    ).orElseThrow(Oauth2ExpiredTokenException::new);

            Object username = accessJwt.getBody().get("username");

            // A stored row with a username requires a username claim in the JWT, and the two must
            // be equal. A missing claim counts as expired, while a different one raises
            // BadCredentialsException.
            if (accessToken.getUsername() != null && username == null) {
                throw new Oauth2ExpiredTokenException();
            }

            if (accessToken.getUsername() != null && !accessToken.getUsername().equals(username.toString())) {
                throw new BadCredentialsException();
            }

            Set<SecuredHttpRequestUrl> possibleUrlKeys = getPossibleUrlKeys(args.getSecuredHttpRequestUrl(), args.getUrlRolesMap());

            // More than one matching template makes the required roles ambiguous, so access is
            // refused.
            if (possibleUrlKeys.size() > 1) {
                throw new NotEnoughPermissionsException();
            }

            // No matching key means the path is not secured, so a valid token is enough.
            if (possibleUrlKeys.isEmpty()) {
                return Boolean.TRUE;
            }

            List<String> rolesToVerify = args.getUrlRolesMap().get(possibleUrlKeys.iterator().next());

            E entity = accessToken.getUsername() != null
                    ?
                    entityLoader.apply(accessToken.getUsername())
                    :
                    null;

            Oauth2ClientDetails clientDetails = findClientDetailsByClientId(accessToken.getClientId())
                    .orElseThrow(BadCredentialsException::new);

            // The client's scope is a comma-separated list that counts as roles. For a principal,
            // its role string is placed in front: a scope of "read,write" and roles "ADMIN" give
            // the set ADMIN, read, write.
            String strClientRoles = clientDetails.getScope();

            if (entity != null) {
                strClientRoles = String.format("%s,%s", entity.getRoleStr(), strClientRoles);
            }

            Set<String> clientRoles = Arrays.stream(strClientRoles.split(",")).collect(Collectors.toSet());

            // One shared role is enough. For example, a required list of ADMIN passes against the
            // set above.
            if (rolesToVerify.stream().noneMatch(clientRoles::contains)) {
                throw new NotEnoughPermissionsException();
            }
        } catch (ExpiredJwtException | Oauth2ExpiredTokenException ex) {
            // An expired or no longer stored token has its row deleted by its text. The call runs
            // on this instance within the current transaction before false is returned.
            deleteAccessTokenByToken(args.getAccessToken());

            return Boolean.FALSE;
        } catch (NotEnoughPermissionsException ex) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
