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

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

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

import org.hibernate.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; every lookup and delete runs as a native SQL query on the Hibernate Session
 * unwrapped from the injected EntityManager, so table and column names here must match the
 * database schema itself rather than entity field names.
 */
@Service
public class Oauth2Service implements IOauth2Service {

    /**
     * Unwrapped to a Hibernate Session in every method that queries or persists token and client
     * rows.
     */
    private final EntityManager entityManager;
    /**
     * Loads enabled users by username; every loader built from it here turns an empty result into
     * UserNotFoundException.
     */
    private final IUserService userService;
    /**
     * Loads enabled devices by serial; every loader built from it here turns an empty result into
     * DeviceNotFoundException.
     */
    private final IDeviceService deviceService;

    public Oauth2Service(EntityManager entityManager, IUserService userService, IDeviceService deviceService) {
        this.entityManager = entityManager;
        this.userService = userService;
        this.deviceService = deviceService;
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Oauth2ClientDetails> findClientDetailsByClientId(final String clientId) {
        final Session session = entityManager.unwrap(Session.class);
        // getSingleResult throws NoResultException when no row matches, which becomes an empty
        // Optional; more than one matching row surfaces to the caller as a JPA
        // NonUniqueResultException instead.
        try {
            return Optional.ofNullable((Oauth2ClientDetails) session.createNativeQuery("""
                            SELECT cd.*
                              FROM oauth_client_details cd
                             WHERE cd.client_id = :clientId
                            """, Oauth2ClientDetails.class)
                    .setParameter("clientId", clientId)
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Oauth2RefreshToken> findRefreshTokenByToken(final String refreshToken, final String clientId) {
        final Session session = entityManager.unwrap(Session.class);
        try {
            // The token column is cast to character data so it can be compared with the string
            // parameter, and only a row stored for the same client id matches.
            return Optional.ofNullable((Oauth2RefreshToken) session.createNativeQuery("""
                                SELECT rt.*
                                  FROM oauth_refresh_token rt
                                 WHERE CAST(rt.token AS CHAR) = :refreshToken
                                   AND rt.client_id = :clientId
                            """, Oauth2RefreshToken.class)
                    .setParameter("refreshToken", refreshToken)
                    .setParameter("clientId", clientId)
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Oauth2AccessToken> findAccessTokenByRefreshToken(final String refreshToken, final String clientId) {
        final Session session = entityManager.unwrap(Session.class);
        try {
            // Matches the access row's refresh_token column; refreshToken calls this with the
            // stored refresh row's token id, the same value deleteAccessTokenByRefreshTokenId
            // later deletes by.
            return Optional.ofNullable((Oauth2AccessToken) session.createNativeQuery("""
                            SELECT at.*
                              FROM oauth_access_token at
                             WHERE at.refresh_token = :refreshToken
                               AND at.client_id = :clientId
                            """, Oauth2AccessToken.class)
                    .setParameter("refreshToken", refreshToken)
                    .setParameter("clientId", clientId)
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Oauth2AccessToken> findAccessTokenByTokenIdAndToken(final String tokenId, final String token) {
        final Session session = entityManager.unwrap(Session.class);
        try {
            // Both the token id and the full token string must match, so a token whose row was
            // deleted by a later login, refresh or expiry check finds nothing, which every caller
            // here treats as expired.
            return Optional.ofNullable((Oauth2AccessToken) session.createNativeQuery("""
                            SELECT at.*
                              FROM oauth_access_token at
                             WHERE at.token_id = :tokenId
                               AND CAST(at.token AS CHAR) = :token
                            """, Oauth2AccessToken.class)
                    .setParameter("tokenId", tokenId)
                    .setParameter("token", token)
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Oauth2TokenResponse refreshTokenForUser(final Oauth2ServiceRefreshTokenArgs args) {

        // No refresh token entity builder is set: the refresh flow keeps the existing refresh row
        // and only persists a new access token, so refreshTokenInDb never asks for one.
        final Oauth2ServiceEntityAndJwtBuildersArgs<User, UserDto> entityAndJwtBuilderArgs = new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        // Resolves the refresh row's username; when findEnabledByUsername returns empty,
        // UserNotFoundException propagates out of refreshToken and the transaction rolls back.
        entityAndJwtBuilderArgs.setEntityLoader(username ->
                userService.findEnabledByUsername(username).orElseThrow(UserNotFoundException::new));
        entityAndJwtBuilderArgs.setEntityMapper(UserUtil::buildLoggedInDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);

        final Oauth2ServiceRefreshTokenArgsWithBuilders<User, UserDto> refreshTokenArgs = new Oauth2ServiceRefreshTokenArgsWithBuilders<>();
        refreshTokenArgs.setRefreshTokenArgs(args);
        refreshTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return refreshToken(refreshTokenArgs);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Oauth2TokenResponse refreshTokenForDevice(final Oauth2ServiceRefreshTokenArgs args) {

        // Same wiring as refreshTokenForUser, except that the refresh row's username is resolved
        // as a device serial and mapped through DeviceUtil.buildLightDtoFrom.
        final Oauth2ServiceEntityAndJwtBuildersArgs<Device, DeviceDto> entityAndJwtBuilderArgs = new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(serial ->
                deviceService.findEnabledBySerial(serial).orElseThrow(DeviceNotFoundException::new));
        entityAndJwtBuilderArgs.setEntityMapper(DeviceUtil::buildLightDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);

        final Oauth2ServiceRefreshTokenArgsWithBuilders<Device, DeviceDto> refreshTokenArgs = new Oauth2ServiceRefreshTokenArgsWithBuilders<>();
        refreshTokenArgs.setRefreshTokenArgs(args);
        refreshTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return refreshToken(refreshTokenArgs);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Oauth2TokenResponse createTokenForUser(final Oauth2ServiceCreateTokenArgs args) {

        // Unlike the refresh path, the refresh token entity builder is set, because
        // persistTokenInDb saves a refresh row whenever jwtBuildInfo holds a refresh token.
        final Oauth2ServiceEntityAndJwtBuildersArgs<User, UserDto> entityAndJwtBuilderArgs = new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(username ->
                userService.findEnabledByUsername(username).orElseThrow(UserNotFoundException::new));
        entityAndJwtBuilderArgs.setEntityMapper(UserUtil::buildLoggedInDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);
        entityAndJwtBuilderArgs.setRefreshTokenEntityBuilder(SecurityUtil::buildOauth2RefreshTokenFromJwt);

        final Oauth2ServiceCreateTokenArgsWithBuilders<User, UserDto> createTokenArgs = new Oauth2ServiceCreateTokenArgsWithBuilders<>();
        createTokenArgs.setCreateTokenArgs(args);
        createTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return createToken(createTokenArgs);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Oauth2TokenResponse createTokenForDevice(final Oauth2ServiceCreateTokenArgs args) {

        // Device counterpart of createTokenForUser: the login input's username is treated as a
        // serial, and the login password is checked against the device entity's stored password.
        final Oauth2ServiceEntityAndJwtBuildersArgs<Device, DeviceDto> entityAndJwtBuilderArgs = new Oauth2ServiceEntityAndJwtBuildersArgs<>();
        entityAndJwtBuilderArgs.setEntityLoader(serial ->
                deviceService.findEnabledBySerial(serial).orElseThrow(DeviceNotFoundException::new));
        entityAndJwtBuilderArgs.setEntityMapper(DeviceUtil::buildLightDtoFrom);
        entityAndJwtBuilderArgs.setBuildAccessToken(SecurityUtil::buildJwtAccessToken);
        entityAndJwtBuilderArgs.setBuildRefreshToken(SecurityUtil::buildJwtRefreshToken);
        entityAndJwtBuilderArgs.setOutputBuilder(SecurityUtil::buildOauth2TokenResponseFromJwt);
        entityAndJwtBuilderArgs.setAccessTokenEntityBuilder(SecurityUtil::buildOauth2AccessTokenFromJwt);
        entityAndJwtBuilderArgs.setRefreshTokenEntityBuilder(SecurityUtil::buildOauth2RefreshTokenFromJwt);

        final Oauth2ServiceCreateTokenArgsWithBuilders<Device, DeviceDto> createTokenArgs = new Oauth2ServiceCreateTokenArgsWithBuilders<>();
        createTokenArgs.setCreateTokenArgs(args);
        createTokenArgs.setBuildersArgs(entityAndJwtBuilderArgs);

        return createToken(createTokenArgs);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteAccessTokenByClientIdAndUsername(final String clientId, final String username) {
        final Session session = entityManager.unwrap(Session.class);
        // A null username is sent as an empty string; LENGTH('') = 0 then selects the client's
        // rows with no user_name, while a non-empty name matches user_name exactly. For example
        // clientId web with username null removes only web's rows without a user, leaving all
        // users' tokens for web in place. An empty username behaves the same as null.
        session.createNativeQuery("""
                        DELETE FROM oauth_access_token
                              WHERE client_id = :clientId
                                AND ((LENGTH(:username) = 0 AND user_name IS NULL) OR user_name = :username)
                        """, Integer.class)
                .setParameter("clientId", clientId)
                .setParameter("username", Optional.ofNullable(username).orElse(""))
                .executeUpdate();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteAccessTokenByTokenId(final String tokenId) {
        final Session session = entityManager.unwrap(Session.class);
        session.createNativeQuery("""
                        DELETE FROM oauth_access_token
                              WHERE token_id = :tokenId
                        """, Integer.class)
                .setParameter("tokenId", tokenId)
                .executeUpdate();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteAccessTokenByRefreshTokenId(final String refreshTokenId) {
        final Session session = entityManager.unwrap(Session.class);
        // Removes every access row linked to the given refresh token id; refreshTokenInDb calls it
        // before saving the replacement access token.
        session.createNativeQuery("""
                        DELETE FROM oauth_access_token
                              WHERE refresh_token = :refreshTokenId
                        """, Integer.class)
                .setParameter("refreshTokenId", refreshTokenId)
                .executeUpdate();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteAccessTokenByToken(final String token) {
        final Session session = entityManager.unwrap(Session.class);
        // Matches the full token string against the cast token column; validateOauth2 calls it to
        // drop a token found expired or unusable.
        session.createNativeQuery("""
                        DELETE FROM oauth_access_token
                              WHERE CAST(token AS CHAR) = :token
                        """, Integer.class)
                .setParameter("token", token)
                .executeUpdate();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteRefreshTokenByClientIdAndUsername(final String clientId, final String username) {
        final Session session = entityManager.unwrap(Session.class);
        // Same null-to-empty-string username rule as deleteAccessTokenByClientIdAndUsername;
        // persistTokenInDb runs both so a new login replaces the previous refresh and access rows
        // for that client and subject.
        session.createNativeQuery("""
                        DELETE FROM oauth_refresh_token
                              WHERE client_id = :clientId
                                AND ((LENGTH(:username) = 0 AND user_name IS NULL) OR user_name = :username)
                        """, Integer.class)
                .setParameter("clientId", clientId)
                .setParameter("username", Optional.ofNullable(username).orElse(""))
                .executeUpdate();
    }

    @Override
    public Boolean isASecuredPath(final SecuredHttpRequestUrl securedHttpRequestUrl, final Map<SecuredHttpRequestUrl, List<String>> urlRolesMap) {
        // True when the request equals a key of the map or matches at least one placeholder
        // pattern with the same segment count and method, ambiguous matches included.
        return !getPossibleUrlKeys(securedHttpRequestUrl, urlRolesMap).isEmpty();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Boolean validateOauth2ForUser(final Oauth2ServiceValidateTokenArgs args) {
        // UserNotFoundException from the loader is not caught inside validateOauth2, so it
        // propagates and, under rollbackFor = Exception.class, rolls the transaction back instead
        // of returning false.
        return validateOauth2(args, username -> userService.findEnabledByUsername(username).orElseThrow(UserNotFoundException::new));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Boolean validateOauth2ForDevice(final Oauth2ServiceValidateTokenArgs args) {
        return validateOauth2(args, serial -> deviceService.findEnabledBySerial(serial).orElseThrow(DeviceNotFoundException::new));
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<UserDto> findUserByAccessToken(final String signingKey, final String resourceId, final String strAccessToken) {
        // The jti claim of the parsed body picks the stored row together with the raw token
        // string; a missing row is reported as Oauth2ExpiredTokenException rather than as an empty
        // Optional.
        final Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt = SecurityUtil.parseJwt(signingKey,
                resourceId,
                strAccessToken);
        final Oauth2AccessToken accessToken = findAccessTokenByTokenIdAndToken(accessJwt.getBody().get("jti").toString(), strAccessToken)
                .orElseThrow(Oauth2ExpiredTokenException::new);
        // An access row whose username is no longer returned by findEnabledByUsername yields an
        // empty Optional.
        return userService.findEnabledByUsername(accessToken.getUsername())
                .map(UserUtil::buildLoggedInDtoFrom);
    }

    /**
     * Checks the client credentials carried in the Authorization value against the stored client
     * and its grants, then fills a JwtBuildInfo with a fresh access token id, the client details
     * and the JWT builders; callers run fetchTokenFromBuilders on the result afterwards.
     */
    private JwtBuildInfo buildToken(final Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders args) {

        final String authorization = args.getBuildTokenArgs().getAuthorization();
        final BiFunction<String, String, Boolean> clientEncoderMatches = args.getBuildTokenArgs().getAppSecurityInfo().getClientEncoderMatches();
        final Oauth2ClientCredentialsInput clientCredentialsInput =
                SecurityUtil.extractClientCredentialsFromAuthorization(authorization);

        // An unknown client id gives the same BadCredentialsException as a wrong secret or an
        // unlisted grant type, so callers cannot tell these cases apart. clientEncoderMatches
        // receives the presented secret first and the stored secret second.
        final Oauth2ClientDetails clientDetails = findClientDetailsByClientId(clientCredentialsInput.getClientId())
                .orElseThrow(BadCredentialsException::new);
        //Client
        if (!clientEncoderMatches.apply(clientCredentialsInput.getClientSecret(), clientDetails.getClientSecret())) {
            throw new BadCredentialsException();
        }
        // The requested grant type must appear among the client's authorized grant types before
        // any branch below is chosen.
        if (!clientDetails.getAuthorizedGrantTypes().contains(args.getBuildTokenArgs().getGrantType())) {
            throw new BadCredentialsException();
        }

        final JwtBuildInfo jwtBuildInfo = new JwtBuildInfo();
        // Every call gets a new random UUID as its access token id, so each issued access token
        // has a distinct id even for the same client and subject.
        jwtBuildInfo.setAccessTokenId(UUID.randomUUID().toString());
        jwtBuildInfo.setArgs(args.getBuildTokenArgs());
        jwtBuildInfo.setClientDetails(clientDetails);

        // Grant types compare case-insensitively. client_credentials uses SecurityUtil's access
        // builder directly with no subject DTO; password and refresh_token use the caller's custom
        // builder, which closes over the subject DTO. Any other grant, even one the client is
        // authorized for, is refused.
        if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("client_credentials")) {
            //Client only
            jwtBuildInfo.setAccessTokenBuilder(SecurityUtil.buildJwtAccessToken(jwtBuildInfo));
        } else if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("password")) {
            //User password
            jwtBuildInfo.setAccessTokenBuilder(args.getBuildCustomAccessToken().apply(jwtBuildInfo));
        } else if (args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("refresh_token")) {
            //Refresh
            jwtBuildInfo.setAccessTokenBuilder(args.getBuildCustomAccessToken().apply(jwtBuildInfo));
        } else {
            throw new BadCredentialsException();
        }

        // A new refresh token is made only outside the refresh_token grant and only when the
        // client's refresh token validity is a positive number; for example validity 0 or null
        // gives an access token alone, and a refresh_token grant keeps its existing refresh token,
        // which refreshToken sets afterwards.
        if (!args.getBuildTokenArgs().getGrantType().equalsIgnoreCase("refresh_token") &&
                (clientDetails.getRefreshTokenValidity() != null && clientDetails.getRefreshTokenValidity() > 0)) {

            jwtBuildInfo.setRefreshTokenId(UUID.randomUUID().toString());
            jwtBuildInfo.setRefreshTokenBuilder(args.getBuildCustomRefreshToken().apply(jwtBuildInfo));

        }

        return jwtBuildInfo;
    }

    private void persistTokenInDb(final Oauth2ServicePersistTokenArgsWithEntityTokenBuilders args) {

        final Oauth2AccessToken oauth2AccessToken = args.getAccessTokenEntityBuilder().apply(args.getJwtBuildInfo());
        // The previous refresh and access rows for this client and username are deleted before the
        // new access row is persisted, so the new rows are not caught by the deletes and a new
        // login replaces earlier tokens for that pair.
        deleteRefreshTokenByClientIdAndUsername(oauth2AccessToken.getClientId(), oauth2AccessToken.getUsername());
        deleteAccessTokenByClientIdAndUsername(oauth2AccessToken.getClientId(), oauth2AccessToken.getUsername());

        final Session session = entityManager.unwrap(Session.class);
        session.persist(oauth2AccessToken);

        // A refresh row is built and saved only when jwtBuildInfo holds a refresh token string;
        // the refresh entity builder is never called otherwise.
        final Oauth2RefreshToken oauth2RefreshToken = (args.getJwtBuildInfo().getRefreshToken() != null) ?
                args.getRefreshTokenEntityBuilder().apply(args.getJwtBuildInfo()) :
                null;
        if (oauth2RefreshToken != null) {
            session.persist(oauth2RefreshToken);
        }
    }

    /**
     * Replaces the access rows linked to the old access row's refresh token id with the new access
     * row; the refresh row is not touched, so the same refresh token stays usable.
     */
    private void refreshTokenInDb(final Oauth2ServicePersistTokenArgsWithEntityTokenBuilders args) {
        final Oauth2AccessToken oauth2AccessToken = args.getAccessTokenEntityBuilder().apply(args.getJwtBuildInfo());
        final Session session = entityManager.unwrap(Session.class);

        // With no old access row nothing is deleted and the new row is simply added.
        Optional.ofNullable(args.getOldAccessJwt())
                .map(Oauth2AccessToken::getRefreshToken)
                .ifPresent(this::deleteAccessTokenByRefreshTokenId);

        session.persist(oauth2AccessToken);
    }

    /**
     * Returns the stored token pair unchanged after re-checking the client secret; parseJwt on the
     * stored access token acts as the expiry test, and an ExpiredJwtException thrown there is
     * caught by refreshToken, which then issues a new access token.
     */
    private <E extends IPassword, D extends Serializable> Oauth2TokenResponse validateAndBuildResponse(final Oauth2ServiceValidateAndBuildResponseArgs<E, D> args) {

        final JwtBuildInfo jwtBuildInfo = new JwtBuildInfo();

        final BiFunction<String, String, Boolean> clientEncoderMatches =
                args.getRefreshTokenArgs().getAppSecurityInfo().getClientEncoderMatches();
        Oauth2ClientDetails clientDetails = findClientDetailsByClientId(args.getClientCredentialsInput().getClientId())
                .orElseThrow(BadCredentialsException::new);
        //Client
        if (!clientEncoderMatches.apply(args.getClientCredentialsInput().getClientSecret(), clientDetails.getClientSecret())) {
            throw new BadCredentialsException();
        }

        final String strAccessToken = new String(args.getAccessToken().getToken());
        final Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt = SecurityUtil.parseJwt(args.getRefreshTokenArgs().getAppSecurityInfo().getSigningKey(),
                args.getRefreshTokenArgs().getAppSecurityInfo().getResourceId(),
                strAccessToken);

        // Only existing values are copied in: the refresh token string from the request, both ids
        // from the stored rows and the parsed access JWT, so the output builder answers without
        // creating new tokens.
        jwtBuildInfo.setRefreshToken(args.getRefreshTokenArgs().getRefreshToken());
        jwtBuildInfo.setRefreshTokenId(args.getRefreshToken().getTokenId());
        jwtBuildInfo.setAccessToken(strAccessToken);
        jwtBuildInfo.setAccessTokenId(args.getAccessToken().getTokenId());
        jwtBuildInfo.setClientDetails(clientDetails);
        jwtBuildInfo.setArgs(args.getRefreshTokenArgs());
        jwtBuildInfo.setAccessJwt(accessJwt);

        return args.getOutputBuilder().apply(jwtBuildInfo, args.getEntityDto());
    }

    private <E extends IPassword, D extends Serializable> Oauth2TokenResponse createToken(final Oauth2ServiceCreateTokenArgsWithBuilders<E, D> args) {
        final Oauth2LoginInput loginInput = args.getCreateTokenArgs().getLoginInput();
        // An empty username means a client-only login: no entity is loaded, the DTO stays null and
        // the password check is skipped; a non-empty username must resolve through the loader or
        // its not-found exception propagates.
        final E entity = (!loginInput.getUsername().isEmpty()) ? args.getBuildersArgs().getEntityLoader().apply(loginInput.getUsername()) : null;
        final D entityDto = (!loginInput.getUsername().isEmpty()) ? args.getBuildersArgs().getEntityMapper().apply(entity) : null;
        // entityEncoderMatches receives the raw login password first and the stored password
        // second; a mismatch gives BadCredentialsException before any client check runs.
        if (entity != null && !args.getCreateTokenArgs().getAppSecurityInfo().getEntityEncoderMatches()
                .apply(loginInput.getPassword(), entity.getPassword())) {
            throw new BadCredentialsException();
        }

        final Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders buildTokenArgs = new Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders();
        buildTokenArgs.setBuildTokenArgs(args.getCreateTokenArgs());
        // The lambdas capture entityDto so that buildToken, which has no subject parameter, still
        // hands the subject DTO to SecurityUtil's builders.
        buildTokenArgs.setBuildCustomAccessToken(jbi ->
                args.getBuildersArgs().getBuildAccessToken().apply(jbi, entityDto));
        buildTokenArgs.setBuildCustomRefreshToken(jbi ->
                args.getBuildersArgs().getBuildRefreshToken().apply(jbi, entityDto));

        final JwtBuildInfo jwtBuildInfo = buildToken(buildTokenArgs);
        // Runs after buildToken and before persistTokenInDb, whose refresh row decision reads
        // jwtBuildInfo.getRefreshToken(), and before the output builder reads jwtBuildInfo.
        jwtBuildInfo.fetchTokenFromBuilders();

        final Oauth2ServicePersistTokenArgsWithEntityTokenBuilders persistTokenArgs = new Oauth2ServicePersistTokenArgsWithEntityTokenBuilders();
        persistTokenArgs.setJwtBuildInfo(jwtBuildInfo);
        persistTokenArgs.setAccessTokenEntityBuilder(jbi ->
                args.getBuildersArgs().getAccessTokenEntityBuilder().apply(jbi, entityDto));
        persistTokenArgs.setRefreshTokenEntityBuilder(jbi ->
                args.getBuildersArgs().getRefreshTokenEntityBuilder().apply(jbi, entityDto));

        persistTokenInDb(persistTokenArgs);

        return args.getBuildersArgs().getOutputBuilder().apply(jwtBuildInfo, entityDto);
    }

    private <E extends IPassword, D extends Serializable> Oauth2TokenResponse refreshToken(final Oauth2ServiceRefreshTokenArgsWithBuilders<E, D> args) {

        // Whatever parseJwt throws for the presented refresh token becomes
        // Oauth2ExpiredTokenException; this sits outside the try below, so it leaves the method
        // instead of triggering a reissue.
        try {
            SecurityUtil.parseJwt(args.getRefreshTokenArgs().getAppSecurityInfo().getSigningKey(),
                    args.getRefreshTokenArgs().getAppSecurityInfo().getResourceId(),
                    args.getRefreshTokenArgs().getRefreshToken());
        } catch (Exception ex) {
            throw new Oauth2ExpiredTokenException();
        }

        // The refresh row must exist for the client id named in the Authorization value; the
        // client secret itself is checked later, in validateAndBuildResponse or buildToken.
        final Oauth2ClientCredentialsInput clientCredentialsInput =
                SecurityUtil.extractClientCredentialsFromAuthorization(args.getRefreshTokenArgs().getAuthorization());
        //Refresh token
        final Oauth2RefreshToken refreshToken = findRefreshTokenByToken(args.getRefreshTokenArgs().getRefreshToken(), clientCredentialsInput.getClientId())
                .orElseThrow(Oauth2ExpiredTokenException::new);
        //Access token
        Optional<Oauth2AccessToken> accessTokenOpt =
                findAccessTokenByRefreshToken(refreshToken.getTokenId(), clientCredentialsInput.getClientId());

        // A refresh row with a null username leaves both entity and DTO null, and the builders
        // then receive a null DTO.
        final E entity = Optional.ofNullable(refreshToken.getUsername())
                .map(args.getBuildersArgs().getEntityLoader())
                .orElse(null);
        final D entityDto = Optional.ofNullable(entity)
                .map(args.getBuildersArgs().getEntityMapper())
                .orElse(null);

        try {
            // A missing access row is thrown here so it lands in the same catch as an expired
            // stored access JWT; both lead to a new access token.
            accessTokenOpt.orElseThrow(Oauth2ExpiredTokenException::new);
            final Oauth2ServiceValidateAndBuildResponseArgs<E, D> validateAndBuildResponseArgs = new Oauth2ServiceValidateAndBuildResponseArgs<>();
            validateAndBuildResponseArgs.setRefreshToken(refreshToken);
            validateAndBuildResponseArgs.setAccessToken(accessTokenOpt.get());
            validateAndBuildResponseArgs.setClientCredentialsInput(clientCredentialsInput);
            validateAndBuildResponseArgs.setRefreshTokenArgs(args.getRefreshTokenArgs());
            validateAndBuildResponseArgs.setEntityDto(entityDto);
            validateAndBuildResponseArgs.setOutputBuilder(args.getBuildersArgs().getOutputBuilder());

            return validateAndBuildResponse(validateAndBuildResponseArgs);

        } catch (Oauth2ExpiredTokenException | ExpiredJwtException e) {
            // Reissue path: buildToken checks the client secret and grant, and with a
            // refresh_token grant type it builds no new refresh token. Example: stored access
            // token expired, refresh JWT still valid, so a new access id is drawn, the access rows
            // for this refresh id are deleted, a new row is saved and the refresh token is
            // unchanged.
            final Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders buildTokenArgs = new Oauth2ServiceBuildTokenArgsWithCustomTokenBuilders();
            buildTokenArgs.setBuildTokenArgs(args.getRefreshTokenArgs());
            buildTokenArgs.setBuildCustomAccessToken(jbi ->
                    args.getBuildersArgs().getBuildAccessToken().apply(jbi, entityDto));
            buildTokenArgs.setBuildCustomRefreshToken(jbi ->
                    args.getBuildersArgs().getBuildRefreshToken().apply(jbi, entityDto));

            final JwtBuildInfo jwtBuildInfo = buildToken(buildTokenArgs);
            // The existing refresh token string and id are placed into jwtBuildInfo, which the
            // entity and output builders read, because buildToken left both unset for this grant.
            jwtBuildInfo.setRefreshToken(args.getRefreshTokenArgs().getRefreshToken());
            jwtBuildInfo.setRefreshTokenId(refreshToken.getTokenId());
            jwtBuildInfo.fetchTokenFromBuilders();

            final Oauth2ServicePersistTokenArgsWithEntityTokenBuilders refreshTokenArgs = new Oauth2ServicePersistTokenArgsWithEntityTokenBuilders();
            // The old access row, when present, supplies the refresh token id whose access rows
            // refreshTokenInDb deletes.
            refreshTokenArgs.setOldAccessJwt(accessTokenOpt.orElse(null));
            refreshTokenArgs.setJwtBuildInfo(jwtBuildInfo);
            refreshTokenArgs.setAccessTokenEntityBuilder(jbi ->
                    args.getBuildersArgs().getAccessTokenEntityBuilder().apply(jbi, entityDto));

            refreshTokenInDb(refreshTokenArgs);

            return args.getBuildersArgs().getOutputBuilder().apply(jwtBuildInfo, entityDto);
        }
    }

    /**
     * Returns the map keys that describe the requested URL: a set of one on an exact match,
     * otherwise every placeholder key with the same segment count, fixed parts found in the
     * request and an equal method.
     */
    private Set<SecuredHttpRequestUrl> getPossibleUrlKeys(final SecuredHttpRequestUrl securedHttpRequestUrl, final Map<SecuredHttpRequestUrl, List<String>> urlRolesMap) {
        // An exact key is returned alone, even if placeholder patterns would also match.
        if (urlRolesMap.containsKey(securedHttpRequestUrl)) {
            return Stream.of(securedHttpRequestUrl).collect(Collectors.toSet());
        } else {
            // Segment count comes from split("/"): for example "/api/users/42" gives "", "api",
            // "users", "42", a count of 4. String.split drops trailing empty strings, so a
            // trailing slash does not add a segment.
            final int urlToVerifyLength = securedHttpRequestUrl.getUrl().split("/").length;
            return urlRolesMap.keySet().stream()
                    .filter(shru -> {
                        if (shru.getUrl().split("/").length == urlToVerifyLength) {
                            // Only keys containing a {placeholder} can match a different URL; a
                            // key without one matches only through the exact lookup above.
                            if (shru.getUrl().contains("{")) {
                                // Worked example: key "/api/users/{id}" splits on "{" into
                                // "/api/users/" and "id}"; splitting each on "}" and keeping parts
                                // that contain "/" leaves only "/api/users/". Request
                                // "/api/users/42" contains it and has 4 segments, so with an equal
                                // method it matches.
                                final String[] urlPartsWithoutPlaceholders = shru.getUrl().split("\\{");
                                final List<String> urlValidParts = Arrays.stream(urlPartsWithoutPlaceholders)
                                        .flatMap(s -> Arrays.stream(s.split("}")).filter(s1 -> s1.contains("/")))
                                        .toList();
                                // Fixed parts are tested with contains rather than by position, so
                                // each only has to occur somewhere in the request URL.
                                return urlValidParts.stream().allMatch(urlPart -> securedHttpRequestUrl.getUrl().contains(urlPart)) &&
                                        shru.getMethod().equals(securedHttpRequestUrl.getMethod());
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Returns true when the token is current and either no secured key matches or the subject's
     * roles or the client's scope include a required role; returns false for an expired or
     * unusable token, deleting its row, or for missing permissions.
     */
    private <E extends IRole> Boolean validateOauth2(final Oauth2ServiceValidateTokenArgs args,
                                                     final Function<String, E> entityLoader) {
        try {
            // The jti from the parsed body and the full token string must both match a stored row,
            // so a token whose row was removed by a later login or refresh fails as expired.
            final Jwt<DefaultJwsHeader, Map<String, Object>> accessJwt = SecurityUtil.parseJwt(args.getAppSecurityInfo().getSigningKey(),
                    args.getAppSecurityInfo().getResourceId(),
                    args.getAccessToken());
            final Oauth2AccessToken accessToken = findAccessTokenByTokenIdAndToken(accessJwt.getBody().get("jti").toString(), args.getAccessToken())
                    .orElseThrow(Oauth2ExpiredTokenException::new);
            // When the row has a username, the token's username claim must be present and equal: a
            // missing claim is treated as expired and the row is deleted, while a different value
            // throws BadCredentialsException, which no catch here handles. A row without a
            // username skips both checks.
            final Object username = accessJwt.getBody().get("username");

            if (accessToken.getUsername() != null && username == null) {
                throw new Oauth2ExpiredTokenException();
            }
            if (accessToken.getUsername() != null && !accessToken.getUsername().equals(username.toString())) {
                throw new BadCredentialsException();
            }

            final Set<SecuredHttpRequestUrl> possibleUrlKeys = getPossibleUrlKeys(args.getSecuredHttpRequestUrl(), args.getUrlRolesMap());
            // If two or more keys match, the request is ambiguous and is refused; the token stays.
            if (possibleUrlKeys.size() > 1) {
                throw new NotEnoughPermissionsException();
            }
            if (possibleUrlKeys.isEmpty()) {
                // No secured path matches, so no role check is needed
                return Boolean.TRUE;
            }

            // Exactly one key remains at this point; its role list is what the token must satisfy.
            final List<String> rolesToVerify = args.getUrlRolesMap().get(possibleUrlKeys.iterator().next());

            // Subject roles are added only for tokens whose row has a username; client-only tokens
            // are judged on the client's scope alone.
            final E entity = (accessToken.getUsername() != null) ? entityLoader.apply(accessToken.getUsername()) : null;
            final Oauth2ClientDetails clientDetails = findClientDetailsByClientId(accessToken.getClientId())
                    .orElseThrow(BadCredentialsException::new);
            // Roles and scope form one comma list: roles "ROLE_USER" with scope "read,write" gives
            // {ROLE_USER, read, write}, and a rule needing ROLE_ADMIN or read passes because read
            // is present. Entries are not trimmed, so "read, write" yields " write" with a leading
            // space.
            String strClientRoles = clientDetails.getScope();
            if (entity != null) {
                strClientRoles = String.format("%s,%s", entity.getRoleStr(), strClientRoles);
            }

            final Set<String> clientRoles = Arrays.stream(strClientRoles.split(",")).collect(Collectors.toSet());
            // One shared role is enough; an empty role list for the key matches nothing and so
            // always denies.
            if (rolesToVerify.stream().noneMatch(clientRoles::contains)) {
                throw new NotEnoughPermissionsException();
            }
        } catch (ExpiredJwtException | Oauth2ExpiredTokenException e) {
            // The row is deleted and the method returns normally, so the delete is kept when the
            // transaction commits.
            deleteAccessTokenByToken(args.getAccessToken());
            return Boolean.FALSE;
        } catch (NotEnoughPermissionsException e) {
            // Permission failures return false without touching the stored row.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
