/*
 * Manages user accounts through the user repository: the Spring Security username lookup, profile,
 * password, email and API key edits, deletion and registration. In the sandbox edition it also
 * runs email confirmation and password reset with confirmation codes. In sandbox mode, changed
 * users are pushed to the sandbox users manager and deleted users are removed from it.
 * Registration outside the sandbox, a confirmed email and a completed password reset all end in
 * getSuccessApiTokenResponse, which issues an access token and opens a session for the user.
 * Methods that only run in certain editions carry an EditionRestriction annotation.
 */
package com.garlania.service.security.auth;

import com.garlania.OSUtils;
import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserStatus;
import com.garlania.data.banner.Banner;
import com.garlania.data.confirmation_code.ConfirmationCode;
import com.garlania.data.confirmation_code.ConfirmationCodeValidationStatus;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.ApiExtraData;
import com.garlania.service.api.ApiStatusResponse;
import com.garlania.service.api.token.ApiExtraDataUserInfo;
import com.garlania.service.api.token.ApiTokenResponse;
import com.garlania.service.api.token.ApiTokenValidationResponse;
import com.garlania.service.api.user.ApiKey;
import com.garlania.service.api.user.ApiUser;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.IUserSessionController;
import com.garlania.service.business.SandboxUsersManager;
import com.garlania.service.business.util.annotation.EditionRestriction;
import com.garlania.service.exception.ManagerException.ElementNotFoundException;
import com.garlania.service.repository.BannerRepository;
import com.garlania.service.repository.UserRepository;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garlania.service.exception.ManagerException.throwConflictIf;
import static com.garlania.service.exception.ManagerException.throwNotFoundIf;
import static java.util.Optional.ofNullable;

/**
 * Implements UserDetailsService so Spring Security calls loadUserByUsername during authentication;
 * Lombok generates a constructor that injects every final field.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserService implements UserDetailsService {

    private final UserRepository userRepository;
    private final UserMapper userMapper;
    private final PasswordEncoder passwordEncoder;
    private final BannerRepository bannerRepository;
    private final BusinessConfiguration businessConfiguration;
    private final SandboxUsersManager sandboxUsersManager;
    private final TokenGenerator tokenGenerator;
    private final IUserSessionController userSessionController;

    @Override
    public UserDto loadUserByUsername(String username) throws UsernameNotFoundException {
        // The name is lower-cased before the lookup (StringUtils keeps null as null), while the
        // other username lookups in this class pass the name as given.
        return userRepository.findByUsername(StringUtils.lowerCase(username))
                .map(userMapper::mapFromEntity)
                .orElseThrow(() -> new UsernameNotFoundException(username));
    }

    public ApiUser findApiUserByUserName(String username) {
        // Unlike loadUserByUsername, a missing user here raises EntityNotFoundException and the
        // name is not lower-cased.
        return userRepository.findByUsername(username)
                .map(userMapper::mapFromEntityToView)
                .orElseThrow(EntityNotFoundException::new);
    }

    @Transactional
    public ApiUser changePassword(Long userId, String password) {
        val user = userRepository.findById(userId).orElseThrow(EntityNotFoundException::new);
        // The password is encoded through the mapper here, whereas update and resetPassword call
        // the PasswordEncoder directly.
        user.setPassword(userMapper.encode(password));
        userRepository.save(user);
        return userMapper.mapFromEntityToView(user);
    }

    @Transactional
    public ApiUser update(@NotNull ApiUser apiUser) {
        // getById returns a JPA reference, so an unknown id shows up as EntityNotFoundException
        // only when the first field is touched below, not on this line.
        val user = userRepository.getById(apiUser.getId());
        // Null fields in the incoming view leave stored values untouched, so callers can send
        // partial updates; a supplied password is encoded before it is stored.
        ofNullable(apiUser.getFirstName()).ifPresent(user::setFirstName);
        ofNullable(apiUser.getLastName()).ifPresent(user::setLastName);
        ofNullable(apiUser.getPassword()).ifPresent(p -> user.setPassword(passwordEncoder.encode(p)));
        userRepository.save(user);

        // The sandbox users manager receives the user after it is saved, so the pushed entity
        // carries the new names and the encoded password.
        if (businessConfiguration.isSandbox()) {
            this.sandboxUsersManager.pushUser(user);
        }

        return userMapper.mapFromEntityToView(user);
    }

    @Transactional
    public void delete(@NotNull Long userId) {
        final var userOptional = userRepository.findById(userId);
        // Relies on throwNotFoundIf to end the call for an empty Optional before get() is reached.
        throwNotFoundIf(userOptional.isEmpty(), "User by id", userId);

        delete(userOptional.get());
    }

    @Transactional
    public void delete(@NotNull User user) {
        // The repository delete runs first; in the sandbox the user is then also removed from the
        // sandbox users manager.
        this.userRepository.delete(user);

        if (businessConfiguration.isSandbox()) {
            this.sandboxUsersManager.deleteUser(user);
        }
    }

    @Transactional
    public ApiUser changeUsername(String oldUsername, String newUsername) {
        final var userOptional = userRepository.findByUsername(oldUsername);
        throwNotFoundIf(userOptional.isEmpty(), "User", oldUsername);

        // Renaming a user to its own current name also trips this check, because the lookup finds
        // the user itself: changeUsername("a@x", "a@x") ends in a conflict.
        throwConflictIf(userRepository.findByUsername(newUsername).isPresent(), "User with name '%s' already exists", newUsername);

        final var user = userOptional.get();
        user.setUsername(newUsername);

        this.userRepository.save(user);

        return userMapper.mapFromEntityToView(user);
    }

    public Boolean checkPassword(@NotNull String username, @NotNull String password) {
        // A wrong password yields false, but an unknown username throws instead of returning
        // false.
        return userRepository.findByUsername(username)
                .map(u -> passwordEncoder.matches(password, u.getPassword()))
                .orElseThrow(EntityNotFoundException::new);
    }

    @Transactional
    public ApiKey generateApiKey(String username) {
        final var userOptional = userRepository.findByUsername(username);
        throwNotFoundIf(userOptional.isEmpty(), "User", username);

        // A fresh random UUID string replaces any earlier key; there is no explicit save, so
        // persistence relies on the entity being managed within this transaction.
        final var apiKey = UUID.randomUUID().toString();
        userOptional.get().setApiKey(apiKey);

        return ApiKey.builder()
                .key(apiKey)
                .build();
    }

    @Transactional
    public ApiKey getApiKey(String username) {
        final var userOptional = userRepository.findByUsername(username);
        throwNotFoundIf(userOptional.isEmpty(), "User", username);

        return ApiKey.builder()
                .key(userOptional.get().getApiKey())
                .build();
    }

    @Transactional
    public Optional<ApiUser> updateUserData(String username, @NotNull String firstName, @NotNull String lastName, String company) {
        final var user = this.userRepository.findByUsername(username).orElseThrow(EntityNotFoundException::new);

        var changed = false;

        // The first and last names are replaced together when either one differs. For example, the
        // same first name with a new last name sets both and marks the change. Both arguments must
        // be non-null because equals is called on them.
        if (!firstName.equals(user.getFirstName()) || !lastName.equals(user.getLastName())) {
            user.setFirstName(firstName);
            user.setLastName(lastName);
            changed = true;
        }

        // A null company leaves the stored organization unchanged rather than clearing it.
        if (null != company && !company.equals(user.getOrganization())) {
            user.setOrganization(company);
            changed = true;
        }

        // An empty result tells the caller nothing changed, and no save is issued.
        if (!changed) {
            return Optional.empty();
        }

        this.userRepository.save(user);

        return Optional.of(userMapper.mapFromEntityToView(user));
    }

    @Transactional
    public ApiUser updateUserFeedbackRating(String username, int feedbackRating) {
        final var user = this.userRepository.findByUsername(username).orElseThrow(EntityNotFoundException::new);

        // The save is skipped when the rating is already equal; the current view is returned
        // either way.
        if (user.getFeedbackRating() != feedbackRating) {
            user.setFeedbackRating(feedbackRating);
            this.userRepository.save(user);
        }

        return userMapper.mapFromEntityToView(user);
    }

    @Transactional
    public ApiUser updateUserEmail(String username, @NotNull String email) {
        final var user = this.userRepository.findByUsername(username).orElseThrow(EntityNotFoundException::new);

        // The email is saved only when it differs; the comparison is case-sensitive.
        if (!email.equals(user.getEmail())) {
            user.setEmail(email);
            this.userRepository.save(user);
        }

        return userMapper.mapFromEntityToView(user);
    }

    /**
     * Builds the success response: it generates tokens for the user, opens a session keyed by the
     * user id, and reports the role as its enum ordinal. Reordering the role enum therefore
     * changes the numbers clients receive. expiresIn is narrowed to int.
     */
    private ApiTokenResponse getSuccessApiTokenResponse(User user) {
        final var token = this.tokenGenerator.generateAccessToken(user);

        this.userSessionController.createSession(user.getId());

        final var userDetails = userMapper.mapFromEntity(user);

        return ApiTokenResponse.builder()
                .accessToken(token.accessToken())
                .tokenType(token.tokenType())
                .refreshToken(token.refreshToken())
                .expiresIn((int) token.expiresIn())
                .role(userDetails.getRole().ordinal())
                .userId(user.getId())
                .status(ApiStatusResponse.Success)
                .extra(ApiExtraDataUserInfo.builder()
                        .username(user.getUsername())
                        .build())
                .build();
    }

    @Transactional
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public ApiTokenResponse confirmEmail(@NotNull Long userId, @NotNull String code) {
        final var user = this.userRepository.findById(userId).orElseThrow(EntityNotFoundException::new);

        // Checking the submitted code against the user's email confirmation codes is delegated to
        // the sandbox users manager, which returns one of the four validation statuses.
        final var validationStatus = this.sandboxUsersManager.validateCode(user.getEmailConfirmationCodes(), code);

        if (validationStatus == ConfirmationCodeValidationStatus.Valid) {
            final var confirmationCode = user.getActiveEmailConfirmationCode();
            // The assert is only checked when the JVM runs with assertions enabled; otherwise a
            // null code would fail on the next line.
            assert confirmationCode != null;

            confirmationCode.setStatus(ConfirmationCode.Status.Confirmed);
            confirmationCode.setConfirmDate(OffsetDateTime.now());

            // Only Active users pass the status checks in resetPassword and resetPasswordValidate,
            // so this step unlocks password reset.
            user.setStatus(UserStatus.Active);

            this.sandboxUsersManager.pushUser(user);

            return getSuccessApiTokenResponse(user);
        }
        else {
            val builder = ApiTokenResponse.builder();
            val extraBuilder = ApiExtraData.builder();

            // Valid is handled above, so only Expired, Invalid and AlreadyUsed are expected here;
            // any other status raises IllegalStateException.
            final String message = switch (validationStatus) {
                case Expired -> Messages.Sandbox_EmailConfirmationLinkExpired;
                case Invalid -> Messages.Sandbox_EmailConfirmationLinkInvalid;
                case AlreadyUsed -> Messages.Sandbox_EmailConfirmationLinkAlreadyBeenUsed;
                default -> throw new IllegalStateException("Unexpected value: " + validationStatus);
            };

            // The error response sets only the status and a message; no token, role or user id is
            // filled in.
            return builder
                    .extra(extraBuilder.message(message).build())
                    .status(ApiStatusResponse.Error)
                    .build();
        }
    }

    @Transactional
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public ApiStatusResponse resendEmailConfirmationEmail(@NotNull Long userId) {
        final var user = this.userRepository.findById(userId).orElseThrow(EntityNotFoundException::new);
        return this.sandboxUsersManager.sendEmailConfirmation(user);
    }

    @Transactional
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public ApiStatusResponse sendResetPasswordEmail(@NotNull String email) {
        // The email is looked up as a username; an unknown email passes null to the sandbox users
        // manager instead of throwing.
        final var user = this.userRepository.findByUsername(email).orElse(null);
        return this.sandboxUsersManager.sendResetPasswordEmail(user);
    }

    @Transactional
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public ApiStatusResponse resetPassword(@NotNull ApiUser apiUser, @NotNull String code) {
        final var user = this.userRepository.findById(apiUser.getId()).orElseThrow(EntityNotFoundException::new);

        // A user whose email is not yet confirmed (status other than Active) gets a conflict
        // before any code is checked.
        throwConflictIf(UserStatus.Active != user.getStatus(), "Password change is not allowed until the email is confirmed.");

        final var validationStatus = this.sandboxUsersManager.validateCode(user.getResetPasswordConfirmationCodes(), code);

        if (ConfirmationCodeValidationStatus.Valid == validationStatus) {
            final var confirmationCode = user.getActiveResetPasswordConfirmationCode();
            assert confirmationCode != null;

            confirmationCode.setStatus(ConfirmationCode.Status.Confirmed);
            confirmationCode.setConfirmDate(OffsetDateTime.now());

            // The new password comes from the incoming view and is encoded only after the code has
            // been marked Confirmed.
            user.setPassword(this.passwordEncoder.encode(apiUser.getPassword()));

            sandboxUsersManager.pushUser(user);

            return getSuccessApiTokenResponse(user);
        }
        else {
            val builder = ApiStatusResponse.builder();
            val extraBuilder = ApiExtraData.builder();

            final String message = switch (validationStatus) {
                case Expired -> Messages.Sandbox_ResetPasswordLinkExpired;
                case Invalid -> Messages.Sandbox_ResetPasswordLinkInvalid;
                case AlreadyUsed -> Messages.Sandbox_ResetPasswordLinkAlreadyBeenUsed;
                default -> throw new IllegalStateException("Unexpected value: " + validationStatus);
            };

            return builder.extra(extraBuilder.message(message).build())
                          .status(ApiStatusResponse.Error)
                          .build();
        }
    }

    @Transactional(readOnly = true)
    @EditionRestriction(allowed = BusinessConfiguration.Type.SANDBOX)
    public ApiTokenValidationResponse resetPasswordValidate(@NotNull Long userId, @NotNull String code) {
        final var user = this.userRepository.findById(userId).orElseThrow(EntityNotFoundException::new);

        // Applies the same Active-status rule as resetPassword, so the validation check and the
        // actual reset accept the same users.
        throwConflictIf(UserStatus.Active != user.getStatus(), "Password change validation is not allowed until the email is confirmed.");

        final var validationStatus = this.sandboxUsersManager.validateCode(user.getResetPasswordConfirmationCodes(), code);

        // Unlike resetPassword, this method only reads. A Valid code is not marked Confirmed here
        // and stays usable for the reset that follows.
        var valid = ApiTokenValidationResponse.builder()
                .isValid(ConfirmationCodeValidationStatus.Valid == validationStatus);

        // This switch has no default branch, so adding a new validation status makes it fail to
        // compile until the status is mapped. Valid maps to a null error message.
        final String message = switch (validationStatus) {
            case Expired -> Messages.Sandbox_ResetPasswordLinkExpired;
            case Invalid -> Messages.Sandbox_ResetPasswordLinkInvalid;
            case AlreadyUsed -> Messages.Sandbox_ResetPasswordLinkAlreadyBeenUsed;
            case Valid -> null;
        };

        return valid.errorMessage(message).build();
    }

    @Transactional
    public ApiStatusResponse register(ApiUser user) {
        // In the sandbox the new user starts Inactive and gets a confirmation email instead of
        // tokens; elsewhere the user is logged in at once with a new token and session.
        final var savedEntityUser = registerInternal(user);

        if (businessConfiguration.isSandbox()) {
            return this.sandboxUsersManager.sendEmailConfirmation(savedEntityUser);
        }

        return getSuccessApiTokenResponse(savedEntityUser);
    }

    @Transactional
    @EditionRestriction(disallowed = {BusinessConfiguration.Type.PLE, BusinessConfiguration.Type.SANDBOX})
    public ApiUser registerByServerAdmin(ApiUser user) {
        // Creates the account without sending a confirmation email or opening a session, returning
        // only the view.
        return userMapper.mapFromEntityToView(registerInternal(user));
    }

    /**
     * Shared registration steps: it maps the view to an entity, resolves a username clash, and
     * sets operating system, group, empty license info and initial status before saving.
     */
    private User registerInternal(ApiUser user) {
        final var entityUser = userMapper.mapToEntity(user);

        final var isSandbox = businessConfiguration.isSandbox();

        final var existingUser = userRepository.findByUsername(entityUser.getUsername()).orElse(null);

        // In the sandbox an unconfirmed registration is replaced by the new one
        if (isSandbox && null != existingUser && UserStatus.Inactive == existingUser.getStatus()) {
            this.userRepository.delete(existingUser);
            // The flush sends the delete to the database before the new row with the same username
            // is saved at the end of this method.
            this.userRepository.flush();
        }
        else {
            // In every other case any existing user with this name is a conflict: outside the
            // sandbox regardless of status, in the sandbox when the user is not Inactive.
            throwConflictIf(null != existingUser, "This email '%s' is already registered", entityUser.getUsername());
        }

        // The server's own OS is recorded on the user; UNKNOWN stores null. The switch has no
        // default branch, so a new OS constant must be mapped here.
        final String operatingSystem = switch (OSUtils.getOS()) {
            case LINUX -> "Linux";
            case WINDOWS -> "Windows";
            case MACOSX -> "Mac";
            case UNKNOWN -> null;
        };

        entityUser.setOperatingSystem(operatingSystem);
        entityUser.setGroup(UserGroup.User);
        entityUser.setLicenseInfo(LicenseKeyInfo.builder().build());
        // Sandbox users stay Inactive until confirmEmail sets them Active, which also lets a later
        // registration with the same email replace them.
        entityUser.setStatus(isSandbox ? UserStatus.Inactive : UserStatus.Active);

        return userRepository.save(entityUser);
    }

    @Transactional(readOnly = true)
    public List<ApiUser> findUsers() {
        return userRepository.findAll()
                .stream()
                .map(userMapper::mapFromEntityToView)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public ApiUser findApiUserById(long userId) {
        // Loads and maps every user, then keeps the first whose id equals userId; the long
        // argument is boxed, so equals compares values.
        return findUsers().stream()
                .filter(u -> u.id.equals(userId))
                .findFirst()
                .orElseThrow(() -> new ElementNotFoundException(userId));
    }

    @Transactional(readOnly = true)
    public User findById(Long userId) {
        // Unboxing with longValue means a null id fails before the lookup's result is used.
        return userRepository.findById(userId)
                .orElseThrow(() -> new ElementNotFoundException(userId.longValue()));
    }

    @Transactional(readOnly = true)
    public User findByUsername(String username) {
        return userRepository.findByUsername(username)
                .orElseThrow(() -> new ElementNotFoundException(username));
    }

    @Transactional(readOnly = true)
    public List<User> findByIds(List<Long> ids) {
        // Returns a list of matching users; ids with no user are simply absent from it.
        return this.userRepository.findByIdIn(ids);
    }

    @Transactional
    public void reactivateTemporaryClosedBanners(Long userId) {
        // Sets every Closed banner of the user back to Active with no explicit save; the change is
        // written through the managed entities when the transaction commits.
        this.bannerRepository.findAllByIdUserIdAndState(userId, Banner.State.Closed)
                .forEach(b -> b.setState(Banner.State.Active));
    }
}
