/*
 * Keeps local users in step with a separate users database and sends the sandbox confirmation and
 * password-reset emails. SyncedField maps User properties to keys of one JSON object stored per
 * username. pushUser writes every entry's getter output; pullUsers passes each stored key to its
 * setter and saves only usernames not yet present locally; deleteUser removes a row by username.
 * When the application is ready in sandbox mode, the table script runs before the import, and init
 * loads both HTML templates and checks that each declared User field is either synced or excluded.
 * The email methods retire an active code once its resend block has passed, attach a new code and
 * mail a link carrying the user id and that code.
 */
package com.garlania.service.business;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.auth.UserStatus;
import com.garlania.data.confirmation_code.ConfirmationCode;
import com.garlania.data.confirmation_code.ConfirmationCodeValidationStatus;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.ApiExtraData;
import com.garlania.service.api.ApiStatusResponse;
import com.garlania.service.api.token.ApiExtraDataEmailConfirmationInfo;
import com.garlania.service.api.token.ApiTokenResponse;
import com.garlania.service.business.util.JSONUtils;
import com.garlania.service.business.util.TimeUtils;
import com.garlania.service.business.util.URLUtils;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages sandbox user synchronization with an external users database (usersdb).
 * The startup sync only runs when the business configuration is in sandbox mode.
 * <p>
 * The {@code @Value} fields are non-final, so {@code @RequiredArgsConstructor} leaves them out of the
 * generated constructor; Spring injects them into the fields before the {@code @PostConstruct init()} method runs.
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class SandboxUsersManager {

    /**
     * Table names cannot be bind parameters, so every statement below puts this constant into the
     * SQL text by formatting or concatenation.
     */
    private static final String USERS_TABLE_NAME = "usrs";

    /**
     * User fields intentionally NOT synced with sandbox.
     * Together with {@link SyncedField} these must cover all non-synthetic fields of {@link User}.
     * A startup check in {@link #init()} enforces this — add any new User field to one of these two.
     */
    private static final java.util.Set<String> EXCLUDED_FROM_SYNC = java.util.Set.of(
        "id",
        "ownedProjects",
        "ownedScenarios",
        "currentProject",
        "accessibleProjects",
        "emailConfirmationCodes",
        "resetPasswordConfirmationCodes"
    );

    /**
     * Defines which {@link User} fields are synchronized to/from the sandbox users database (usersdb).
     * <ul>
     *   <li>{@code jsonKey}      — key used in the JSONB {@code data} column of {@code usrs}</li>
     *   <li>{@code javaFieldName} — name of the {@link User} field this entry covers (used in validation)</li>
     * </ul>
     * All {@link User} fields must either appear here or be listed in {@link #EXCLUDED_FROM_SYNC}.
     */
    private enum SyncedField {

        /**
         * The plain string entries cast the stored value to String, so a non-string value under
         * such a key throws ClassCastException. pullUsers catches it outside its row loop, so that
         * one row ends the whole import.
         */
        USERNAME("username", "username",
            User::getUsername, (u, v) -> u.setUsername((String) v)),

        EMAIL("email", "email",
            User::getEmail, (u, v) -> u.setEmail((String) v)),

        PASSWORD("password", "password",
            User::getPassword, (u, v) -> u.setPassword((String) v)),

        /**
         * The JSON key ("firstname") and the Java field name ("firstName") may differ: only
         * jsonKey is stored, and javaFieldName is used only by validateSyncCoverage.
         */
        FIRST_NAME("firstname", "firstName",
            User::getFirstName, (u, v) -> u.setFirstName((String) v)),

        LAST_NAME("lastname", "lastName",
            User::getLastName, (u, v) -> u.setLastName((String) v)),

        /**
         * Stored as the enum constant's name. On read, a null value, a value of another type or an
         * unknown name is swallowed, and the User keeps its default group.
         */
        GROUP("usergroup", "usergroup",
            u -> u.getGroup() != null ? u.getGroup().name() : null,
            (u, v) -> { if (v != null) try { u.setGroup(UserGroup.valueOf((String) v)); } catch (Exception ignored) {} }),

        /**
         * The settings are serialised to a string and parsed back into a JSONObject, so they nest
         * as an object inside the data JSON rather than as a quoted string. On read, only a
         * JSONObject value is applied.
         */
        SETTINGS("settings", "settings",
            u -> safeParseJson(JSONUtils.toJson(u.getSettings())),
            (u, v) -> { if (v instanceof JSONObject json) u.setSettings(JSONUtils.fromJson(json.toJSONString(), UserSettings.class)); }),

        /**
         * The JSON key "licenseInfo" differs from the Java field name "licenseKeyInfo", which must
         * match the declared User field for the startup check to pass.
         */
        LICENSE_INFO("licenseInfo", "licenseKeyInfo",
            u -> safeParseJson(JSONUtils.toJson(u.getLicenseInfo())),
            (u, v) -> { if (v instanceof JSONObject json) u.setLicenseInfo(JSONUtils.fromJson(json.toJSONString(), LicenseKeyInfo.class)); }),

        API_KEY("api_key", "apiKey",
            User::getApiKey, (u, v) -> u.setApiKey((String) v)),

        PHONE("phone", "phone",
            User::getPhone, (u, v) -> u.setPhone((String) v)),

        COUNTRY("country", "country",
            User::getCountry, (u, v) -> u.setCountry((String) v)),

        ORGANIZATION("organization", "organization",
            User::getOrganization, (u, v) -> u.setOrganization((String) v)),

        PROFESSIONAL_FIELD("professional_field", "professionalField",
            User::getProfessionalField, (u, v) -> u.setProfessionalField((String) v)),

        JOB_TITLE("job_title", "jobTitle",
            User::getJobTitle, (u, v) -> u.setJobTitle((String) v)),

        REFERRAL_SOURCE("referral_source", "referralSource",
            User::getReferralSource, (u, v) -> u.setReferralSource((String) v)),

        OPERATING_SYSTEM("operating_system", "operatingSystem",
            User::getOperatingSystem, (u, v) -> u.setOperatingSystem((String) v)),

        /**
         * Same pattern as GROUP: the name is written out, and a missing or unknown status name
         * leaves the User's status unchanged on read.
         */
        STATUS("status", "status",
            u -> u.getStatus() != null ? u.getStatus().name() : null,
            (u, v) -> { if (v != null) try { u.setStatus(UserStatus.valueOf((String) v)); } catch (Exception ignored) {} }),

        /**
         * json-simple parses whole numbers as Long, so the Number check plus intValue is needed; a
         * stored 4 arrives as 4L and is set as 4. Any other type is ignored.
         */
        FEEDBACK_RATING("feedback_rating", "feedbackRating",
            User::getFeedbackRating,
            (u, v) -> { if (v instanceof Number n) u.setFeedbackRating(n.intValue()); });

        final String jsonKey;
        final String javaFieldName;
        /**
         * getter yields the value put under jsonKey when pushing. setter receives the raw parsed
         * value (String, Long, JSONObject or null) when pulling.
         */
        final Function<User, Object> getter;
        final BiConsumer<User, Object> setter;

        SyncedField(String jsonKey, String javaFieldName,
                    Function<User, Object> getter, BiConsumer<User, Object> setter) {
            this.jsonKey = jsonKey;
            this.javaFieldName = javaFieldName;
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * A null input stays null, and unparsable JSON is logged and also becomes null. In both
         * cases pushUser stores a JSON null under the key instead of failing the push.
         */
        private static Object safeParseJson(String json) {
            if (json == null) return null;
            try {
                return new org.json.simple.parser.JSONParser().parse(json);
            } catch (Exception e) {
                log.warn("Failed to parse JSON for sync: {}", json);
                return null;
            }
        }
    }

    /**
     * These three settings are read on each getConnection call to open a fresh JDBC connection.
     */
    @Value("${alx.settings.sandbox.users-database.url}")
    private  String usersDatabaseUrl;

    @Value("${alx.settings.sandbox.users-database.username}")
    private  String usersDatabaseUsername;

    @Value("${alx.settings.sandbox.users-database.password}")
    private  String usersDatabasePassword;

    /**
     * These final fields are the ones Lombok's generated constructor takes, so Spring injects them
     * through the constructor.
     */
    private final UserManager userManager;
    private final BusinessConfiguration businessConfiguration;
    private final ConfirmationCodeManager confirmationCodeManager;
    private final EmailSender emailSender;
    private final IAlxMessageSource messageSource;
    private final ProfileHolder profileHolder;

    /**
     * Filled once by init and then only read by the two email methods, which replace the ${...}
     * placeholders on a copy.
     */
    private String emailConfirmationMailTemplate;
    private String resetPasswordMailTemplate;

    /**
     * Opens a new connection on every call. Each caller closes it through try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(usersDatabaseUrl, usersDatabaseUsername, usersDatabasePassword);
    }

    /**
     * The lifetime sets how long a code stays valid. The regenerate-blocked period is how long
     * after creation a new email is refused.
     */
    @Value("${alx.settings.sandbox.email-confirmation.code.lifetime-sec}")
    private long emailConfirmationCodeLifetimeSec;

    @Value("${alx.settings.sandbox.email-confirmation.code.regenerate-blocked-sec}")
    private long emailConfirmationCodeRegenerateBlockedSec;

    @Value("${alx.settings.sandbox.email-confirmation.from-email-address}")
    private String emailConfirmationFromEmailAddress;

    @Value("${alx.settings.sandbox.reset-password.code.lifetime-sec}")
    private long resetPasswordCodeLifetimeSec;

    @Value("${alx.settings.sandbox.reset-password.code.regenerate-blocked-sec}")
    private long resetPasswordCodeRegenerateBlockedSec;

    @Value("${alx.settings.sandbox.reset-password.from-email-address}")
    private String resetPasswordFromEmailAddress;

    /**
     * The base for email links. addHttpsIfMissing prefixes a scheme when the configured value has
     * none.
     */
    @Value("${alx.settings.sandbox.host-url}")
    private String hostURL;

    /**
     * Runs after field injection. An exception thrown by validateSyncCoverage aborts creation of
     * this bean and with it application startup.
     */
    @PostConstruct
    private void init() {
        emailConfirmationMailTemplate = getMailTemplate("/templates/confirmation_email.html");
        resetPasswordMailTemplate = getMailTemplate("/templates/reset_password_email.html");
        validateSyncCoverage();
    }

    /**
     * Startup guard: every non-synthetic field of {@link User} must either be covered by a
     * {@link SyncedField} entry or listed in {@link #EXCLUDED_FROM_SYNC}.
     * If a new field is added to {@link User} without updating this class,
     * the application will fail to start with a clear error message.
     */
    private void validateSyncCoverage() {
        // This is the set of names accounted for: each SyncedField.javaFieldName plus every
        // excluded name.
        java.util.Set<String> coveredFieldNames = java.util.stream.Stream
            .concat(
                java.util.Arrays.stream(SyncedField.values()).map(f -> f.javaFieldName),
                EXCLUDED_FROM_SYNC.stream()
            )
            .collect(java.util.stream.Collectors.toSet());

        // getDeclaredFields returns only fields declared in User itself, not inherited ones, and
        // synthetic fields are skipped. A field is reported if its exact name is in neither set.
        List<String> unreviewedFields = java.util.Arrays.stream(User.class.getDeclaredFields())
            .filter(f -> !f.isSynthetic())
            .map(java.lang.reflect.Field::getName)
            .filter(name -> !coveredFieldNames.contains(name))
            .toList();

        if (!unreviewedFields.isEmpty()) {
            String message = "SandboxUsersManager: User has fields not covered by sandbox sync: %s\n".formatted(unreviewedFields) +
                "For each field either:\n" +
                "  1. Add a new entry to SyncedField with getter, setter and json key\n" +
                "  2. Add the field name to EXCLUDED_FROM_SYNC with a reason\n";
            log.error(message);
            throw new IllegalStateException(message);
        }
    }

    /**
     * Upserts user into usersdb via raw SQL.
     * Uses ON CONFLICT DO UPDATE so creation and update are the same operation — no IDs needed.
     */
    public void pushUser(User user) {
        // Binds the username to the column and the JSON text, cast to json and then jsonb, to
        // data. On an existing username only data and update_date change and create_date is kept;
        // ON CONFLICT (username) requires a unique index or constraint on that column.
        String sql = """
            INSERT INTO %s (username, data, create_date, update_date)
            VALUES (?, to_jsonb(?::json), NOW(), NOW())
            ON CONFLICT (username) DO UPDATE SET
                data = EXCLUDED.data,
                update_date = NOW()
            """.formatted(USERS_TABLE_NAME);

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            JSONObject json = new JSONObject();
            // Every entry is written, with nulls as JSON null, so each push replaces the whole
            // stored object rather than merging keys.
            for (SyncedField field : SyncedField.values()) json.put(field.jsonKey, field.getter.apply(user));
            ps.setString(1, user.getUsername());
            ps.setString(2, json.toJSONString());
            ps.executeUpdate();
            log.info("User '{}' successfully inserted/updated in usersdb", user.getUsername());
        } catch (Exception e) {
            log.error("Failed to add user '{}' to usersdb", user.getUsername(), e);
        }
    }

    /**
     * Fetches all users from sandbox and saves the ones that don't already exist locally.
     * Diff is based on {@code username} — user IDs are not synced.
     * Users deleted in usersdb are ignored (don't affect main app users).
     */
    public void pullUsers() {
        // All rows are parsed before anything is saved. Any failure while reading or parsing
        // returns early with nothing saved.
        List<User> usersFromSandbox = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try (Connection conn = getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT username, data FROM " + USERS_TABLE_NAME)) {
            while (rs.next()) {
                // Each data value must be a JSON object; any other JSON shape throws
                // ClassCastException and ends the import.
                JSONObject data = (JSONObject) parser.parse(rs.getString("data"));
                User user = new User();
                for (SyncedField field : SyncedField.values()) {
                    // Only keys present are applied, so a missing key leaves the new User's
                    // default. A key present with null passes null to the setter, which the string
                    // entries store as null.
                    if (data.containsKey(field.jsonKey)) field.setter.accept(user, data.get(field.jsonKey));
                }
                usersFromSandbox.add(user);
            }
        } catch (Exception e) {
            log.error("Failed to load users from usersdb", e);
            return;
        }

        // Every local user is loaded only to build this username set.
        Set<String> existingUsernames = userManager.findAll().stream()
                .map(User::getUsername)
                .collect(Collectors.toSet());

        // The comparison is by username only. If usersdb holds alice and bob and bob already
        // exists locally, only alice is saved, and bob's local record is left as it is.
        List<User> usersToSave = usersFromSandbox.stream()
                .filter(u -> !existingUsernames.contains(u.getUsername()))
                .toList();

        if (usersToSave.isEmpty()) {
            log.info("No new users to import from usersdb");
        } else {
            log.info("Saving {} users from usersdb", usersToSave.size());
            userManager.saveAll(usersToSave);
        }
    }

    /**
     * Removes a user from usersdb by username. Does nothing if user doesn't exist.
     */
    public void deleteUser(User user) {
        // The column name comes from USERNAME.jsonKey, which equals the column name "username"
        // used in the upsert.
        String sql = "DELETE FROM " + USERS_TABLE_NAME + " WHERE " + SyncedField.USERNAME.jsonKey + " = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, user.getUsername());
            ps.executeUpdate();
            // The affected row count is not checked, so this is logged even when no row matched.
            log.info("User '{}' deleted from usersdb", user.getUsername());
        } catch (Exception e) {
            log.error("Failed to delete user '{}' from usersdb", user.getUsername(), e);
        }
    }

    /**
     * Runs the script's statements in order on one connection. A failing statement skips the rest
     * and is only logged. A missing script throws from the loader before the try and propagates
     * out of syncUsers.
     */
    private void createUsersTableIfNeeded() {
        List<String> sqlStatements = loadUsersTableSqlStatements();
        try (Connection conn = getConnection();
             Statement st = conn.createStatement()) {
            for (String sql : sqlStatements) {
                st.execute(sql);
            }
            log.info("Table {} ensured in usersdb", USERS_TABLE_NAME);
        } catch (Exception e) {
            log.error("Failed to create table {} in usersdb", USERS_TABLE_NAME, e);
        }
    }

    private List<String> loadUsersTableSqlStatements() {
        try (InputStream stream = SandboxUsersManager.class.getResourceAsStream("/sandbox/init_users_table.sql")) {
            String sql = new String(Objects.requireNonNull(stream, "init_users_table.sql resource is missing")
                    .readAllBytes(), StandardCharsets.UTF_8);
            // The script is split naively on every ';', so no statement in it may contain a
            // semicolon, for example inside a string literal or function body. Empty pieces, such
            // as the one after a final ';', are dropped.
            return java.util.Arrays.stream(sql.split(";"))
                    .map(String::trim)
                    .filter(statement -> !statement.isEmpty())
                    .toList();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load users table init SQL", e);
        }
    }

    /** Called once at startup when sandbox is enabled: ensures the users table exists and imports users. */
    @EventListener(ApplicationReadyEvent.class)
    public void syncUsers() {
        // Outside sandbox mode neither step runs. The table script must run before pullUsers so
        // that its SELECT finds the table.
        if (!businessConfiguration.isSandbox()) return;
        createUsersTableIfNeeded();
        pullUsers();
    }

    @Transactional
    public ApiStatusResponse sendEmailConfirmation(User user) {
        // A user whose email is already confirmed by code gets a conflict, and no code is created.
        ManagerException.throwConflictIf(user.isEmailConfirmedByCode(), Messages.Sandbox_EmailConfirmationAlreadyConfirmedError);

        ConfirmationCode existingConfirmationCode = user.getActiveEmailConfirmationCode();
        // Only an active code past its regenerate-blocked date may be replaced. Marking it
        // Outdated leaves exactly the new code active.
        if (null != existingConfirmationCode) {
            // Check if sending is allowed or blocked yet
            ManagerException.throwConflictIf(!existingConfirmationCode.isRegenerateBlockedDatePassed(), Messages.Sandbox_EmailConfirmationCantSentBecauseWaitingPeriodNotYetPassed);
            existingConfirmationCode.setStatus(ConfirmationCode.Status.Outdated);
        }

        // Create code
        ConfirmationCode confirmationCode = confirmationCodeManager.createConfirmationCode(emailConfirmationCodeLifetimeSec, emailConfirmationCodeRegenerateBlockedSec);
        user.addActiveEmailConfirmationCode(confirmationCode);

        // Prepare message
        LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
        // The link is built from the host with https ensured, then "en-US" (an empty component
        // under the local profile), then landing/confirm-email, with user_id and code as query
        // parameters. The name is HTML-escaped, but the link and the duration text are not, and
        // the lifetime is formatted with hours as the largest unit.
        emailSender.sendHtmlEmail(emailConfirmationFromEmailAddress, user.getEmail()
                , localizedMessages.getMessage(Messages.Sandbox_EmailConfirmationMailSubject)
                , (emailConfirmationMailTemplate.replace("${link}"
                        , URLUtils.getUrlStringWithGetParameters(
                                URLUtils.urlStringWithComponents(URLUtils.addHttpsIfMissing(hostURL), profileHolder.isLocal() ? "" : "en-US", "landing", "confirm-email")
                                , Map.of("user_id", String.valueOf(user.getId()), "code", confirmationCode.getCode())))
                        .replace("${name}", escapeHtml(user.getFullName()))
                        .replace("${time}", TimeUtils.formatDurationLong(emailConfirmationCodeLifetimeSec, localizedMessages, TimeUtils.MaxUnit.HOURS)))
        );

        // The response returns the date until which a resend is refused, the user id and a
        // localised message naming the email address.
        return ApiStatusResponse.builder()
                .status(ApiTokenResponse.EmailConfirmationPending)
                .extra(ApiExtraDataEmailConfirmationInfo.builder()
                        .regenerateBlockedUntilDate(confirmationCode.getRegenerateBlockedUntilDate())
                        .userId(user.getId())
                        .message(localizedMessages.getMessage(Messages.Sandbox_EmailConfirmationConfirmationLinkSent, user.getEmail()))
                        .build())
                .build();
    }

    @Transactional
    public ApiStatusResponse sendResetPasswordEmail(@Nullable User user) {
        // A null user yields an Error response instead of a conflict exception. Here, and in the
        // Success response, the Messages value is passed as the message directly, while the
        // email-confirmation response localises its message.
        if (null == user) {
            return ApiStatusResponse.builder()
                    .status(ApiStatusResponse.Error)
                    .extra(ApiExtraData.builder().message(Messages.Sandbox_ResetPasswordUserNotFound).build())
                    .build();
        }

        // Same resend rule as for email confirmation, applied to the reset-password codes.
        ConfirmationCode existingConfirmationCode = user.getActiveResetPasswordConfirmationCode();
        if (null != existingConfirmationCode) {
            // Check if sending is allowed or blocked yet
            ManagerException.throwConflictIf(!existingConfirmationCode.isRegenerateBlockedDatePassed(), Messages.Sandbox_ResetPasswordCantSentBecauseWaitingPeriodNotYetPassed);
            existingConfirmationCode.setStatus(ConfirmationCode.Status.Outdated);
        }

        // Create code
        ConfirmationCode confirmationCode = confirmationCodeManager.createConfirmationCode(resetPasswordCodeLifetimeSec, resetPasswordCodeRegenerateBlockedSec);
        user.addActiveResetPasswordConfirmationCode(confirmationCode);

        // Prepare message
        LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
        // The reset link also carries the email as a query parameter. Only ${link} is replaced in
        // this template.
        emailSender.sendHtmlEmail(resetPasswordFromEmailAddress, user.getEmail()
                , localizedMessages.getMessage(Messages.Sandbox_ResetPasswordMailSubject)
                , (resetPasswordMailTemplate.replace("${link}"
                                , URLUtils.getUrlStringWithGetParameters(
                                        URLUtils.urlStringWithComponents(URLUtils.addHttpsIfMissing(hostURL), profileHolder.isLocal() ? "" : "en-US", "landing", "reset-password")
                                        , Map.of("user_id", String.valueOf(user.getId()), "code", confirmationCode.getCode(), "email", user.getEmail()))))
        );

        return ApiStatusResponse.builder()
                .status(ApiStatusResponse.Success)
                .extra(ApiExtraData.builder()
                        .message(Messages.Sandbox_ResetPasswordLinkSent)
                        .build())
                .build();
    }

    /**
     * Delegates to the ConfirmationCodeManager. The list may be null, and the code is what the
     * link delivered.
     */
    @Transactional
    public ConfirmationCodeValidationStatus validateCode(@Nullable List<ConfirmationCode> confirmationCodes, @NotNull String code) {
        return confirmationCodeManager.validate(confirmationCodes, code);
    }

    /**
     * Escapes the five HTML-significant characters one char at a time; null returns null. For
     * example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        // The capacity is the input length, which fits only when nothing is escaped; the builder
        // grows as entities are appended.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A missing resource passes the assert only when assertions are disabled. readAllBytes then
     * hits null and throws a NullPointerException, which is not caught and fails init. An
     * IOException while reading returns null.
     */
    private String getMailTemplate(String templatePath) {
        try (InputStream defaultTemplateInputStream = SandboxUsersManager.class.getResourceAsStream(templatePath)) {
            assert null != defaultTemplateInputStream;
            return new String(defaultTemplateInputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
