/*
 * Manages each user's license as a LicenseKeyInfo stored on the User entity, loaded and saved
 * through UserRepository. A license comes either from an activation key typed by the user, or from
 * a license server that hands out a key and later renews its lease. Every check verifies the key
 * against the build time and version from BuildProperties, and also compares the clock with the
 * stored lastTime. Two scheduled jobs re-check stored licenses in the background. When a license
 * is no longer valid they replace it with an empty LicenseKeyInfo and send the user a
 * notification. Failures are returned as ApiLicenseResponse messages with string status codes, not
 * thrown. Operations not overridden here keep the interface defaults.
 */
package com.garlania.service.services.license;

import com.garlania.data.DateUtils;
import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.LicenseKeyType;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.StringUtilities;
import com.garlania.licensing.LHelper;
import com.garlania.licensing.LicenseContext;
import com.garlania.licensing.exception.LicenseInvalidHardwareInformationException;
import com.garlania.licensing.exception.LicenseServerKeyException;
import com.garlania.licensing.exception.LicenseSupportExpiredException;
import com.garlania.service.api.license.ApiLicenseKey;
import com.garlania.service.api.license.ApiLicenseKeyRequestDetails;
import com.garlania.service.api.license.ApiLicenseRequest;
import com.garlania.service.api.license.ApiLicenseRequestResponse;
import com.garlania.service.api.license.ApiLicenseResponse;
import com.garlania.service.api.license.ApiLicenseServerSettings;
import com.garlania.service.api.mapper.user.UserToApiMapper;
import com.garlania.service.business.restclients.license.LicenseRequestClient;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.services.notifications.NotificationService;
import com.anylogic.internal.application.BlackListLicenseException;
import com.anylogic.internal.application.UnlockKeyRequestCreator;
import com.anylogic.internal.application.licenseserver.Key;
import com.anylogic.internal.application.licenseserver.LicenseInfo;
import com.anylogic.internal.lm.license.LicenseExpiredException;
import com.xj.anylogic.application.LData;
import com.xj.anylogic.application.RData;
import com.xj.anylogic.lm.LicenseContent;

import jakarta.persistence.EntityNotFoundException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class LicenseServiceProDesktopImpl implements LicenseService {

    /**
     * Used only by requestLicenseKey, to send the generated request code.
     */
    private final LicenseRequestClient licenseRequestClient;
    /**
     * Supplies the build time and version passed to every key verification.
     */
    private final BuildProperties buildProperties;
    /**
     * Holds all license state; no license data is kept in memory between calls.
     */
    private final UserRepository userRepository;
    private final IAlxMessageSource messageSource;
    /**
     * Used whenever a license is cleared, by an admin drop or by a scheduled check, so the user is
     * told.
     */
    private final NotificationService notificationService;
    /**
     * Embeds the user's view in the 401 and 503 error responses.
     */
    private final UserToApiMapper userToApiMapper;

    public LicenseServiceProDesktopImpl(LicenseRequestClient licenseRequestClient, BuildProperties buildProperties,
                                        UserRepository userRepository, IAlxMessageSource messageSource,
                                        NotificationService notificationService, UserToApiMapper userToApiMapper) {
        this.licenseRequestClient = licenseRequestClient;
        this.buildProperties = buildProperties;
        this.userRepository = userRepository;
        this.messageSource = messageSource;
        this.notificationService = notificationService;
        this.userToApiMapper = userToApiMapper;
    }

    /**
     * Builds a request record from the order and contact fields, adds this machine's hardware
     * hash, OS description and build id, and encodes it with UnlockKeyRequestCreator. It then
     * sends the encoded request. Success returns no details. Each failure returns success=false
     * with the encoded request attached, so the caller can still pass the code on by hand.
     */
    @Override
    public ApiLicenseRequestResponse requestLicenseKey(ApiLicenseRequest request) {
        //creating anylogic API r data from license request
        RData rData = new RData();
        rData.setOrderId(request.getOrderId());
        rData.setFirstName(request.getFirstName());
        // Middle and department names are set to empty strings rather than left unset.
        rData.setMiddleName("");
        rData.setLastName(request.getLastName());
        rData.setEmail(request.getEmail());
        rData.setCompanyName(request.getCompany());
        rData.setHardwareInformationHash(LHelper.calcHardwareInformation());
        rData.setDepartmentName("");
        // Starts from 0 with a single bit set, so the value sent is exactly 0x100000.
        long modification = 0;
        modification |= 0x100000L;
        rData.setModification(modification);
        rData.setOs(System.getProperty("os.name") + ", " + System.getProperty("os.arch") + ", " + System.getProperty("os.version"));
        // Hyphens become dots, so a version written as 8-3-1 is sent as 8.3.1.
        rData.setBuildId(buildProperties.getVersion().replaceAll("-", "."));
        long now = new Date().getTime();
        rData.setRequestDate(now);

        // Created before the try block so that every failure branch can return it in the response
        // data.
        String req = UnlockKeyRequestCreator.createRequest(rData);
        try {
            licenseRequestClient.sendRequest(request.getFirstName() + " " + request.getLastName(), request.getEmail(), req);
        } catch (SocketException e) {
            log.error("Activation key request failed. Make sure that firewall is not blocking www.activation.example, then try again." +
                    " Alternatively you can click Copy code and send the copied request code to support@activation.example." +
                    " We will process the received code and email the activation key to you.");
            return ApiLicenseRequestResponse
                    .builder()
                    .success(false)
                    .details(ApiLicenseKeyRequestDetails
                            .builder()
                            .errorMessage(Messages.LicenseServer_KeyRequestFailedFirewall)
                            .errorType(ApiLicenseKeyRequestDetails.LicenseRequestKeyDetailsErrorType.BLOCKED_BY_FIREWALL)
                            .data(new ApiLicenseKeyRequestDetails.ApiLicenseKeyRequestDetailsDataCode(req))
                            .build())
                    .build();
        } catch (SSLHandshakeException e) {
            log.error("SSL handshake failed: the server's certificate is not trusted, the certificate chain is invalid, " +
                    "or the certificate is expired; ensure the server uses a valid SSL certificate, the required CA is " +
                    "present in the client truststore, and that no firewall or HTTPS-inspecting proxy is interfering with the connection.");
            return ApiLicenseRequestResponse
                    .builder()
                    .success(false)
                    .details(ApiLicenseKeyRequestDetails
                            .builder()
                            .errorMessage(Messages.LicenseServer_KeyRequestFailedSSL)
                            .errorType(ApiLicenseKeyRequestDetails.LicenseRequestKeyDetailsErrorType.BLOCKED_BY_FIREWALL)
                            .data(new ApiLicenseKeyRequestDetails.ApiLicenseKeyRequestDetailsDataCode(req))
                            .build())
                    .build();
        } catch (IOException e) {
            log.error("Could not connect to Activation server. Please check your internet connection, then try again.");
            return ApiLicenseRequestResponse
                    .builder()
                    .success(false)
                    .details(ApiLicenseKeyRequestDetails
                            .builder()
                            .errorMessage(Messages.LicenseServer_KeyRequestFailed)
                            .errorType(ApiLicenseKeyRequestDetails.LicenseRequestKeyDetailsErrorType.COULD_NOT_CONNECTION)
                            .data(new ApiLicenseKeyRequestDetails.ApiLicenseKeyRequestDetailsDataCode(req))
                            .build())
                    .build();
        }

        return ApiLicenseRequestResponse
                .builder()
                .success(true)
                .build();
    }

    /**
     * A missing user throws EntityNotFoundException, because the lookup sits outside the try.
     * Inside the try, the key is verified, its data extracted and the clock checked against
     * lastTime. Server licenses may also renew their lease. Any exception in that sequence,
     * including a null license info or an unparsable lastTime, becomes the generic
     * incorrect-or-missing-license response.
     */
    @Override
    @Transactional
    public ApiLicenseResponse getLicenseInfo(String username) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new);

        LicenseKeyInfo info = user.getLicenseInfo();
        LicenseContent lc;
        LData data;

        try {
            final long buildTime = getBuildTime();
            final String buildVersion = getBuildVersion();
            //verifying license static key and local lease period file
            lc = LHelper.verifyLicenseKey(info.getKey(), info.getServerPublicStore(), buildTime, buildVersion);
            data = LHelper.getLData(lc);
            // lastTime holds epoch milliseconds as a decimal string. A null or non-numeric value
            // throws NumberFormatException, which lands in the catch below.
            LHelper.checkComputerTime(Long.parseLong(info.getLastTime()));

            // The && short-circuits, so lease renewal is attempted only for SERVER licenses.
            if (LicenseKeyType.SERVER == info.getType()
                    && LHelper.checkAndUpdateIfNeeded(LicenseContext.getInstance(), info, buildTime, buildVersion)) {
                //update lease period if needed
                user.setLicenseInfo(info.toBuilder()
                        .lastTime(Long.toString(System.currentTimeMillis()))
                        .build());
            }
        } catch (Exception e) {
            // Info may be null here because info.getKey() above throws for a missing license. The
            // stored reason, such as an admin revocation, is still returned.
            return ApiLicenseResponse.builder()
                    .message(Messages.LicenseServer_IncorrectOrMissingLicense)
                    .lackOfLicenseReason(null != info ? info.getLackOfLicenseReason() : null)
                    .build();
        }

        // Reached only on success, where lc and data have both been assigned.
        return LHelper.getApiLicenseResponse(lc, data, info);
    }

    /**
     * Runs the same key and clock checks as getLicenseInfo but never renews a lease. Any failure
     * gives false, except a missing user, which still throws.
     */
    @Override
    @Transactional
    public boolean hasValidLicense(String username) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new);

        LicenseKeyInfo info = user.getLicenseInfo();

        try {
            //verifying license static key and local lease period file
            LHelper.verifyLicenseKey(info.getKey(), info.getServerPublicStore(), getBuildTime(), getBuildVersion());
            LHelper.checkComputerTime(Long.parseLong(info.getLastTime()));
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Decodes the pasted activation text into key bytes and verifies them. Known failures map to
     * specific messages. On success the key is stored as an ACTIVATION_KEY license, replacing
     * whatever license the user had.
     */
    @Override
    @Transactional
    public ApiLicenseResponse activateWithLicenseKey(ApiLicenseKey request, String username, Locale locale) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new);

        final String buildVersion = getBuildVersion();
        final LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        byte[] licenseKey;
        LicenseContent lc;
        LData data;

        try {
            //checking if the key is correct and not in blacklist
            licenseKey = LHelper.getLicenseKeyFromUnlockText(request.getActivationKey());
            // No server public store is passed for an activation key; server-issued keys pass the
            // store they came with.
            lc = LHelper.verifyLicenseKey(licenseKey, null, getBuildTime(), buildVersion);
            data = LHelper.getLData(lc);
        } catch (BlackListLicenseException e) {
            // The blacklisted key's hash is placed in the message, and only this branch sets code
            // 403.
            String message = localizedMessages.getMessage(Messages.LicenseServer_SoftwareKeyInBlackList, new Object[]{e.getLicenseHash()});
            log.error(message);
            return ApiLicenseResponse.builder()
                    .message(message)
                    .code("403")
                    .build();
        } catch (LicenseSupportExpiredException e) {
            // Support expiry is the only branch here that returns code 401 and includes the user
            // view.
            return getLicenseSupportDateExpiredErrorResponse(e, locale, user);
        } catch (LicenseExpiredException e) {
            return ApiLicenseResponse.builder()
                    .message(localizedMessages.getMessage(Messages.LicenseServer_ExpiredOn, new Object[]{UserAwareFormatters
                            .getDateFormatter()
                            .format(DateUtils.DateToLocalDate(e.getNotAfter()))}))
                    .build();
        } catch(LicenseInvalidHardwareInformationException e) {
            return ApiLicenseResponse.builder()
                    .message(localizedMessages.getMessage(Messages.LicenseError_invalidHardwareInformation))
                    .build();
        } catch (Exception e) {
            // Logged with the stack trace, while the user sees only the generic invalid-key
            // message.
            log.error("Error during license activation", e);
            //for all other reasons key is incorrect
            return ApiLicenseResponse.builder()
                    .message(localizedMessages.getMessage(Messages.LicenseServer_TheKeyIsInvalid))
                    .build();
        }

        // Built from scratch, so server address, port, lease time and any lackOfLicenseReason from
        // an earlier license are discarded.
        LicenseKeyInfo info = LicenseKeyInfo.builder()
                .type(LicenseKeyType.ACTIVATION_KEY)
                .key(licenseKey)
                .lastTime(Long.toString(System.currentTimeMillis()))
                .orderId(data.getOrderId())
                .company(data.getCompanyName())
                .build();
        user.setLicenseInfo(info);
        return LHelper.getApiLicenseResponse(lc, data, info);
    }

    /**
     * For a SERVER license, the license is released on the server first. If that throws, the
     * stored info is left untouched and an error is returned. A null license info throws in the
     * type check and ends in the generic error branch.
     */
    @Override
    @Transactional
    public ApiLicenseResponse dropLicense(String username, Locale locale, boolean droppedByServerAdmin) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new);

        LicenseKeyInfo info = user.getLicenseInfo();
        try {
            if (LicenseKeyType.SERVER == info.getType()) {
                LHelper.dropServerLicense(LicenseContext.getInstance(), info);
            }
            // An empty info has no key, so both scheduled jobs skip this user afterwards.
            LicenseKeyInfo licenseKeyInfo = LicenseKeyInfo.builder().build();

            String message;
            if(droppedByServerAdmin) {
                message = Messages.LicenseServer_RevokedByTheAdministrator;
                // A reason is stored only for an admin revocation. getLicenseInfo later returns it
                // once verification fails for the empty license.
                licenseKeyInfo.setLackOfLicenseReason(message);
            } else {
                message = Messages.LicenseServer_LicenseDropped;
            }

            user.setLicenseInfo(licenseKeyInfo);

            return ApiLicenseResponse.builder()
                    .message(message)
                    .code("200")
                    .build();
        } catch (ConnectException e) {
            // A connection failure yields code 503 with the user view. Any other failure returns a
            // message without a code.
            return getUnableToConnectToLicenseServerErrorResponse(locale, user);
        } catch (Exception e) {
            return ApiLicenseResponse.builder()
                    .message(Messages.LicenseServer_ErrorDroppingLicense)
                    .build();
        }
    }

    @Override
    public long getBuildTime() {
        // Epoch milliseconds of the build, used as the build-time argument in every verification.
        return buildProperties.getTime().toEpochMilli();
    }

    @Override
    public String getBuildVersion() {
        return buildProperties.getVersion();
    }

    @Override
    @Transactional
    public ApiLicenseResponse activateWithLicenseServer(String username, Locale locale) {
        // Reuses the server and port saved by the last successful server activation, since that
        // activation writes them into the user settings.
        UserSettings settings = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new).getSettings();
        return activateWithLicenseServer(new ApiLicenseServerSettings(settings.getLicenseServer(), settings.getLicenseServerPort()), username, locale);
    }

    /**
     * Asks the server for a key for this computer and user, then checks the server store and
     * verifies the decoded key. It stores a SERVER license holding the server address and lease
     * update time, and saves the server and port into the user settings.
     */
    @Override
    @Transactional
    public ApiLicenseResponse activateWithLicenseServer(ApiLicenseServerSettings request, String username, Locale locale) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(EntityNotFoundException::new);

        try {
            // If the host name cannot be resolved, activation continues with this placeholder as
            // the computer name.
            String computer = "UNSPECIFIED";
            String server = request.getServer();
            int port = request.getPort();

            try {
                computer = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                //ignore
            }

            Key res = LHelper.getServerKey(LicenseContext.getInstance(), server, port, computer, username);
            String serverPublicStore = res.getPublicStore();
            String licenseKey = res.getKey();

            // The store check runs only when the server supplies a public store.
            if (serverPublicStore != null) {
                LHelper.checkDonglelessStore(serverPublicStore);
            }

            // The server sends the key hex-encoded; the decoded bytes are what get stored and
            // verified, the same form as an activation key.
            byte[] hexKey = StringUtilities.decodeHex(licenseKey);
            LicenseContent lc = LHelper.verifyLicenseKey(hexKey, serverPublicStore, getBuildTime(), getBuildVersion());
            LData data = LHelper.getLData(lc);

            LicenseKeyInfo info = LicenseKeyInfo.builder()
                    .type(LicenseKeyType.SERVER)
                    .key(hexKey)
                    .serverPublicStore(serverPublicStore)
                    .serverAddress(server)
                    .serverPort(port)
                    .user(username)
                    .computer(computer)
                    .lastTime(Long.toString(System.currentTimeMillis()))
                    .updateLeaseTime(Long.toString(LHelper.getUpdateLeasePeriodTime(lc)))
                    .orderId(data.getOrderId())
                    .company(data.getCompanyName())
                    .build();

            user.setLicenseInfo(info);
            // Copied with the new server and port, so the no-argument overload can activate
            // against the same server next time.
            UserSettings settings = user.getSettings().toBuilder()
                    .licenseServer(server)
                    .licenseServerPort(port)
                    .build();

            user.setSettings(settings);
            // Saved explicitly so that both the license info and the settings are persisted.
            userRepository.save(user);
            return LHelper.getApiLicenseResponse(lc, data, info);
        } catch (LicenseServerKeyException e) {
            log.error(e.getMessage(), e);
            final String message;
            // Server code 402 maps to the no-licenses message key. Any other code keeps the
            // server's own message, and the server code is returned either way.
            if ("402".equals(e.getCode())) {
                message = Messages.LicenseServer_NoLicensesAvailable;
            } else {
                message = e.getMessage();
            }

            return ApiLicenseResponse.builder()
                    .message(message)
                    .code(e.getCode())
                    .build();
        }  catch (LicenseSupportExpiredException e) {
            //logout user from license server
            try {
                // The key was already fetched from the server before verification failed, so the
                // license is dropped there too. Failures are ignored so the user still gets the
                // 401 response.
                LHelper.dropServerLicense(LicenseContext.getInstance(), request.getServer(), request.getPort(), username);
            } catch(Exception ex) {
                //ok we tried...
            }
            return getLicenseSupportDateExpiredErrorResponse(e, locale, user);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Every other failure, whatever its cause (a hex decoding error, for example), is
            // reported as unable to connect with code 503.
            return getUnableToConnectToLicenseServerErrorResponse(locale, user);
        }
    }

    /**
     * Runs 60 seconds after the previous run finishes. It checks each non-admin user holding a
     * SERVER key against the licenses the server currently lists. A cached license is cleared when
     * the server lists nothing for that username, or when none of the listed hardware ids matches
     * the hardware hash inside the cached key.
     */
    @Override
    @Scheduled(fixedDelay = 60000)
    @Transactional
    public void syncLicenses() {

        List<User> usersWithLicenses = userRepository
                .findByUsergroupNotIn(List.of(UserGroup.ServerAdmin)).stream()
                .filter(user -> null != user.getLicenseInfo()
                        && null != user.getLicenseInfo().getKey()
                        && LicenseKeyType.SERVER == user.getLicenseInfo().getType())
                .toList();

        if (usersWithLicenses.size() > 0) { //quick exit
            // The try wraps the whole loop, so an exception for one user, for example from
            // getLicensesList, skips the remaining users until the next run.
            try {
                for (User user : usersWithLicenses) {
                    String server = user.getLicenseInfo().getServerAddress();
                    int port = user.getLicenseInfo().getServerPort();

                    // An unreachable server leaves the cached license in place;
                    // checkActiveSessionsLicenses handles lease expiry separately.
                    if (!LHelper.isAvailable(server, port)) {
                        continue;
                    }

                    // The list is fetched once per user, even when several users share a server.
                    List<LicenseInfo> serverLicenses = LHelper.getLicensesList(LicenseContext.getInstance(), server, port);

                    // Entries are matched by exact username with StringUtils.equals, which treats
                    // two nulls as equal and never throws on null.
                    Set<String> hwis = serverLicenses
                            .stream()
                            .filter(sl -> StringUtils.equals(sl.getUser(), user.getUsername()))
                            .map(LicenseInfo::getHwi)
                            .collect(Collectors.toSet());

                    boolean shouldInvalidate = false;
                    if (!hwis.isEmpty()) {
                        LicenseKeyInfo info = user.getLicenseInfo();
                        try {
                            LicenseContent lc = LHelper.verifyLicenseKey(info.getKey(), info.getServerPublicStore(), getBuildTime(), getBuildVersion());
                            LData data = LHelper.getLData(lc);
                            //do not invalidate session only if user actively holds server license
                            shouldInvalidate = !hwis.contains(StringUtilities.encodeHex(data.getHardwareInformationHash()));
                        } catch (Exception e) {
                            //if something goes wrong leave as is
                        }
                    } else {
                        // The server lists no license for this username at all, so the cached one
                        // is dropped.
                        shouldInvalidate = true;
                    }

                    if (shouldInvalidate) {
                        log.debug("User: {} license is no longer valid", user.getId());

                        log.warn("User " + user.getUsername() + " has a local cached license but no server license.");
                        // The empty info has no key, so this user is filtered out of later runs
                        // until they activate again.
                        user.setLicenseInfo(LicenseKeyInfo.builder().build());
                        userRepository.save(user);
                        notificationService.sendLicenseNotificationMessage(user.getUsername());
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Runs 15 seconds after the previous run finishes, for every non-admin user holding a key of
     * either type. It re-verifies the key and clock and renews server leases when needed. A failed
     * check on a server license gets one lease-file update attempt; an activation key is cleared
     * at once.
     */
    @Scheduled(fixedDelay = 15000)
    @Transactional
    protected void checkActiveSessionsLicenses() {
        // check all users except server admins
        userRepository
                .findByUsergroupNotIn(List.of(UserGroup.ServerAdmin)).stream()
                .filter(user -> null != user.getLicenseInfo() && null != user.getLicenseInfo().getKey())
                .forEach(user -> {
                    LicenseKeyInfo info = user.getLicenseInfo();
                    // Read for each user, though the values come from build properties and do not
                    // change between users.
                    final long buildTime = getBuildTime();
                    final String buildVersion = getBuildVersion();
                    try {
                        //checking license for validity even if user already works with the program
                        //verifying license static key and local lease period file
                        LHelper.verifyLicenseKey(info.getKey(), info.getServerPublicStore(), buildTime, buildVersion);
                        LHelper.checkComputerTime(Long.parseLong(info.getLastTime()));
                        if (LicenseKeyType.SERVER == info.getType() && LHelper.checkAndUpdateIfNeeded(LicenseContext.getInstance(), info, buildTime, buildVersion)) {
                            //update lease period if needed
                            user.setLicenseInfo(info.toBuilder()
                                    .lastTime(Long.toString(System.currentTimeMillis()))
                                    .build());
                            // Saved explicitly, and only when the lease was actually renewed.
                            userRepository.save(user);
                        }
                    } catch (Exception e) {
                        // Only SERVER licenses get a second chance; the catch covers verification,
                        // clock and renewal failures alike.
                        if (LicenseKeyType.SERVER == info.getType()) {
                            try {
                                //trying to update the local lease file - if this fails too, the license is dropped
                                LicenseKeyInfo licenseKeyInfo = info.toBuilder().build();
                                LHelper.updateLeaseLicenseFile(LicenseContext.getInstance(), licenseKeyInfo, buildTime, buildVersion);
                                user.setLicenseInfo(licenseKeyInfo);
                                userRepository.save(user);
                            } catch (Exception ex) {
                                log.debug("User: {} server license is not available", user.getId());
                                LicenseKeyInfo licenseKeyInfo = LicenseKeyInfo.builder().build();
                                // A reason is recorded only when the first failure was an expiry.
                                // It holds the localized expiry date, using the locale from
                                // LocaleContextHolder, which falls back to the system default when
                                // no locale is bound to the scheduler thread.
                                if (e instanceof LicenseExpiredException licenseExpiredNotification) {
                                    LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
                                    licenseKeyInfo.setLackOfLicenseReason(localizedMessages.getMessage(Messages.LicenseServer_ExpiredOn, new Object[]{UserAwareFormatters
                                            .getDateFormatter()
                                            .format(DateUtils.DateToLocalDate(licenseExpiredNotification.getNotAfter()))}));
                                }
                                // Clears the license and notifies the user, so the filter above
                                // skips them from the next run on.
                                user.setLicenseInfo(licenseKeyInfo);
                                userRepository.save(user);
                                notificationService.sendLicenseNotificationMessage(user.getUsername());
                            }
                        } else {
                            // An activation-key license that fails any check is cleared without a
                            // retry.
                            log.debug("User: {} license is no longer valid", user.getId());
                            user.setLicenseInfo(LicenseKeyInfo.builder().build());
                            userRepository.save(user);
                            notificationService.sendLicenseNotificationMessage(user.getUsername());
                        }
                    }
                });
    }

    @Override
    public boolean isLicenseServerAvailable(String host, Integer port) {
        // Only the host-and-port overload is implemented here; the no-argument one still throws
        // from the interface default.
        return LHelper.isAvailable(host, port);
    }

    /**
     * Puts the current build version into the renew-support message and returns code 401 with the
     * user view, used by both the activation-key and the server activation paths.
     */
    private ApiLicenseResponse getLicenseSupportDateExpiredErrorResponse(LicenseSupportExpiredException e, Locale locale, User user) {
        final LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        String message = localizedMessages.getMessage(Messages.LicenseServer_SupportServicesExpiredRenew, new Object[]{getBuildVersion()});
        log.error(message);
        return ApiLicenseResponse.builder()
                .message(message)
                .code("401") //Unauthorized
                .user(userToApiMapper.mapFromEntityToView(user))
                .build();
    }

    /**
     * Shared by dropLicense and activateWithLicenseServer; always code 503 with the user view.
     */
    private ApiLicenseResponse getUnableToConnectToLicenseServerErrorResponse(Locale locale, User user) {
        final LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        return ApiLicenseResponse.builder()
                .message(localizedMessages.getMessage(Messages.LicenseServer_UnableToConnect))
                .code("503")//Service unavailable
                .user(userToApiMapper.mapFromEntityToView(user))
                .build();
    }
}
