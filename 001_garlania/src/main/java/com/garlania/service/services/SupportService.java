/*
 * Sends user messages to support through SupportManager: sandbox feedback, demo requests, support
 * questions with optional attachments, scenarios and the log file, and feature requests. The
 * support and feature-request paths wrap the user's text in a header built by generateQuestion
 * with version, edition type, desktop or server platform, organization and, for pro editions,
 * license and support expiry dates read from LicenseService. The browser is described from the
 * user-agent string except on desktop builds. Failures during the send are logged and rethrown as
 * ServiceUnavailableException whose text starts with an i18n key.
 */
package com.garlania.service.services;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.User;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.support.ApiFeedbackRequest;
import com.garlania.service.api.support.ApiRequestDemoResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.support.SupportManager;
import com.garlania.service.business.util.annotation.EditionRestriction;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.license.LicenseService;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

import ua_parser.Client;
import ua_parser.Parser;

@Slf4j
@Component
public class SupportService {
    /**
     * Used for warnings on failed sends; getLogFile logs through the Lombok-generated log field
     * instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SupportService.class);

    private final SupportManager supportManager;
    private final ScenarioManager scenarioManager;
    private final IAlxMessageSource messageSource;
    /**
     * Read once from the build properties at construction; it fills the version slot and also the
     * edition argument of every outgoing support message.
     */
    private final String alxVersion;
    private final BusinessConfiguration businessConfiguration;
    private final LicenseService licenseService;
    private final UserManager userManager;
    private final PlatformConfiguration platformConfiguration;
    /**
     * One user-agent parser per service instance, reused by every getBrowser call.
     */
    private final Parser userAgentParser = new Parser();

    public SupportService(
            SupportManager supportManager,
            ScenarioManager scenarioManager,
            IAlxMessageSource messageSource,
            BuildProperties buildProperties,
            BusinessConfiguration businessConfiguration,
            LicenseService licenseService,
            UserManager userManager,
            PlatformConfiguration platformConfiguration
    ) {
        this.supportManager = supportManager;
        this.scenarioManager = scenarioManager;
        this.messageSource = messageSource;
        this.alxVersion = buildProperties.getVersion();
        this.businessConfiguration = businessConfiguration;
        this.licenseService = licenseService;
        this.userManager = userManager;
        this.platformConfiguration = platformConfiguration;
    }

    /**
     * Falls back to the literal "empty" when no license is found or it has no order id, so the
     * order id sent to support is never null.
     */
    private String getOrderId(String username){
        return Optional.ofNullable(userManager.findUserLicense(username))
                .map(LicenseKeyInfo::getOrderId).orElse("empty");
    }

    /**
     * Desktop builds report "Desktop" without parsing. Otherwise the family, or "Unknown", is
     * followed by a space and the non-empty major, minor and patch parts joined by dots: family
     * "X", major "5", minor "2" and an empty patch give "X 5.2". With no version parts the result
     * ends in a trailing space.
     */
    private String getBrowser(String userAgentString) {
        if (platformConfiguration.isDesktop()) {
            return "Desktop";
        }
        Client client = userAgentParser.parse(userAgentString);
        return MessageFormat.format("{0} {1}",
                StringUtils.defaultIfEmpty(client.userAgent.family, "Unknown"),
                Stream
                        .of(client.userAgent.major, client.userAgent.minor, client.userAgent.patch)
                        .filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.joining("."))
        );
    }

    /**
     * Annotated to allow only the sandbox edition. The body carries the version, the organization
     * or "empty", the star rating and the user's text. The user lookup runs before the try, so its
     * failures are not turned into ServiceUnavailableException.
     */
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public void shareFeedback(ApiFeedbackRequest feedbackRequest, String requestedUsername, String userAgent) {
        User user = userManager.findByUsername(requestedUsername);
        try {
            supportManager.shareFeedback(user,
                    "anyLogistix Sandbox", alxVersion,
                    String.format("[sent via anyLogistix Sandbox version, version: %s]\n" +
                                    "[Organization: %s]\n\n" +
                                    "anyLogistix Sandbox Feedback: %d stars.\n\n" +
                                    "%s\n",
                            alxVersion,
                            StringUtils.isEmpty(user.getOrganization()) ? "empty" : user.getOrganization(),
                            feedbackRequest.getRating(),
                            feedbackRequest.getText()
                    ), getBrowser(userAgent));
        } catch (Exception e) {
            // Any failure inside the try, including a null user reaching getOrganization, is
            // logged with its stack trace and rethrown with the exception's localized text
            // appended to the i18n key.
            LOGGER.warn("An exception occurred during sending feedback to support", e);
            throw new ManagerException.ServiceUnavailableException(
                    "i18n-exception_occurred_during_sending_request_to_support: " + e.getLocalizedMessage());
        }
    }

    /**
     * Also sandbox-only. A response without success becomes a RuntimeException whose text is
     * localized for the current request locale, with the response's error text as the message
     * argument.
     */
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public void requestDemo(String requestedUsername) {
        User user = userManager.findByUsername(requestedUsername);
        ApiRequestDemoResponse response = supportManager.requestDemo(user);
        if (!response.isSuccess()) {
            LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource );
            throw new RuntimeException(localizedMessages.getMessage(Messages.Sandbox_RequestDemoFailedToSend, response.getErrorText()));
        }
    }

    /**
     * Resolves the scenario ids first, then sends one support message. The scenario step runs
     * outside the try, so its failures are not converted to ServiceUnavailableException. An empty
     * company is replaced by the company on the user's license, both here and again inside
     * generateQuestion.
     */
    public void getSupport(
            String userFullName,
            String company,
            String email,
            String userQuestionText,
            List<Integer> scenarioIdSet,
            String fileName,
            byte[] fileBytes,
            Locale locale, String username, String userAgent)
    {

        List<Scenario> scenarioList = new ArrayList<>();

        //collect the requested scenarios
        scenarioIdSet.forEach(scenarioId -> {
            try {
                Scenario scenarioById = scenarioManager.getScenario(scenarioId);
                if (scenarioById != null) {
                    scenarioList.add(scenarioById);
                }
            }
            catch (Exception e) {
                throw new RuntimeException("Scenario not found. Scenario id: " + scenarioId);
            }
        });
        try {
            // Scenarios are passed as a HashSet, so duplicates collapse according to Scenario
            // equality. getLogFile passes null when no file appender exists.
            supportManager.sendSupportMessage_old(userFullName,
                    StringUtils.isEmpty(company) ? licenseService.getLicenseInfo(username).getLicense().company : company,
                    getOrderId(username), getAlxEdition(), email,
                    generateQuestion(userQuestionText, username, company),
                    getBrowser(userAgent),
                    fileName, fileBytes, new HashSet<>(scenarioList), getLogFile(), getALXVersion(),
                    true, new LocalizedMessages(locale, messageSource));
        } catch (Exception e) {
            LOGGER.warn("An exception occurred during sending request to support", e);
            throw new ManagerException.ServiceUnavailableException("i18n-exception_occurred_during_sending_request_to_support: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Sends a short request under the fixed name "User" with no company, attachment, scenarios,
     * log file or localized messages. The null company makes generateQuestion fall back to the
     * license company.
     */
    public void sendFeatureRequest(String email, String feature, String username, String userAgent){
        try {
            supportManager.sendSupportMessage_old("User", null, getOrderId(username),
                    getAlxEdition(), email, generateQuestion(feature, username, null), getBrowser(userAgent),
                    null, null, null, null, getALXVersion(), false, null);
        } catch (Exception e) {
            LOGGER.warn("An exception occurred during sending feature request", e);
            throw new ManagerException.ServiceUnavailableException("i18n-exception_occurred_during_sending_feature_request: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * For a pro server build the result is a bracketed first line with the edition type text,
     * "Server" and the version, then CRLF-separated bracketed lines for license expiry, support
     * expiry and organization, then the user's text. Non-pro editions skip the two expiry lines.
     */
    private String generateQuestion(String messageText, String username, String company) {
        final StringBuilder question = new StringBuilder();
        question.append(String.format("[sent via anyLogistix %s %s version, version: %s]",
                businessConfiguration.getType().getText(),
                platformConfiguration.isDesktop() ? "Desktop" : "Server",
                alxVersion)
        );
        if (businessConfiguration.isPro()) {
            question.append(String.format("%s[%s]", "\r\n", getLicenseEndText(username)));
            question.append(String.format("%s[%s]", "\r\n", getSupportEndText(username)));
        }
        question.append(String.format("%s[Organization: %s]", "\r\n",
                StringUtils.isEmpty(company) ? licenseService.getLicenseInfo(username).getLicense().company : company));
        // CRLF ends the organization line and the extra LF leaves a blank line before the user's
        // text.
        question.append(String.format("%s\n%s", "\r\n", messageText));
        return question.toString();
    }

    /**
     * A null expiration date becomes "Never". Otherwise the date is formatted in the JVM's default
     * locale and default date style, in the default time zone, via java.util.Date.
     */
    public String getLicenseEndText(String username) {
        final OffsetDateTime licD = getLicenseEndDate(username);
        final String licExpDate = licD == null ? "Never" : DateFormat.getDateInstance().format(Date.from(licD.toInstant()));
        final String ls = "License key expires: " + licExpDate;
        return ls;
    }

    /**
     * Same rule as getLicenseEndText, applied to the support expiration date.
     */
    public String getSupportEndText(String username) {
        final OffsetDateTime supD = getSupportEndDate(username);
        final String supExpDate = supD == null ? "Never" : DateFormat.getDateInstance().format(Date.from(supD.toInstant()));
        final String ss = "Support expires: " + supExpDate;
        return ss;
    }

    private String getAlxEdition() {
        return this.alxVersion;
    }
    private String getALXVersion() {
        return this.alxVersion;
    }
    /**
     * Each call fetches license info anew, so a pro-edition generateQuestion makes up to three
     * lookups: license expiry, support expiry and, when the company is empty, the organization.
     */
    private OffsetDateTime getLicenseEndDate(String username) {
        return licenseService.getLicenseInfo(username).getLicense().getExpirationDate();
    }

    private OffsetDateTime getSupportEndDate(String username) {
        return licenseService.getLicenseInfo(username).getLicense().getSupportExpirationDate();
    }

    /**
     * Requires SLF4J to be bound to Logback, since the factory is cast to LoggerContext. The break
     * leaves only the inner appender loop, so the scan goes on over later loggers and the last
     * FileAppender found wins. Null is returned when no logger has one.
     */
    public File getLogFile(){
        FileAppender<?> fileAppender = null;
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            for (Iterator<Appender<ILoggingEvent>> index = logger.iteratorForAppenders(); index.hasNext(); ) {
                Appender<ILoggingEvent> appender = index.next();
                if (appender instanceof FileAppender) {
                    fileAppender = (FileAppender<?>) appender;
                    log.debug("Log file: " + fileAppender.getFile());
                    break;
                }
            }
        }
        File logFile = fileAppender != null ? new File(fileAppender.getFile()) : null;
        return logFile;
    }
}
