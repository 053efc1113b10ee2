/*
 * Checks user accounts through UserService and the Open API. It covers registration with its token
 * response and an immediately enabled account, password change, and an API key accepted as the
 * Authorization header of /open/user. It also checks how duplicate names and unknown ids or names
 * are refused, and that email confirmation and password reset are unsupported in this edition.
 * Users come from the Users helper, so every test works on its own uniquely named account.
 */
package com.garlania.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.garlania.AppTestBase;
import com.garlania.service.api.ApiStatusResponse;
import com.garlania.service.api.token.ApiTokenResponse;
import com.garlania.service.api.user.ApiUser;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.security.auth.UserService;

import jakarta.persistence.EntityNotFoundException;

/**
 * Users: registration, password change, API key, the Open API's current user; the edition rules
 * of email confirmation and password reset.
 */
class UserJobsTest extends AppTestBase {

	@Autowired
	private UserService userService;

	@Autowired
	private Users users;

	@Test
	void registersAUserWhoGetsATokenAndCanSignIn() {
		String username = Users.uniqueName();
		// For a new user, register returns an ApiTokenResponse with status Success, a non-blank
		// access token and the new user's id; the account is enabled right away, with no email
		// confirmation step.
		ApiStatusResponse response = userService.register(Users.newUser(username));

		assertThat(response).isInstanceOfSatisfying(ApiTokenResponse.class, token -> {
			assertThat(token.getStatus()).isEqualTo(ApiStatusResponse.Success);
			assertThat(token.getAccessToken()).isNotBlank();
			assertThat(token.getUserId()).isEqualTo(userService.findByUsername(username).getId());
		});
		assertThat(userService.loadUserByUsername(username).isEnabled()).isTrue();
		assertThat(userService.checkPassword(username, Users.PASSWORD)).isTrue();
	}

	@Test
	void changesThePassword() {
		String username = users.register();
		// The password is changed by user id and the updated user is returned; from then on only
		// the new password checks out.
		ApiUser changed = userService.changePassword(userService.findByUsername(username).getId(), "second-password");

		assertThat(changed.getUsername()).isEqualTo(username);
		assertThat(userService.checkPassword(username, "second-password")).isTrue();
		assertThat(userService.checkPassword(username, Users.PASSWORD)).isFalse();
	}

	@Test
	void generatesAnApiKeyThatOpensTheOpenApiAsItsUser() {
		String username = users.register();
		String key = userService.generateApiKey(username).getKey();

		HttpHeaders headers = new HttpHeaders();
		// The raw key is the whole header value, with no scheme prefix; the body of /open/user
		// carries the names and email set by Users.newUser.
		headers.set(HttpHeaders.AUTHORIZATION, key);
		var response = rest.exchange("/open/user", HttpMethod.GET, new HttpEntity<>(headers), Map.class);

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(response.getBody()).containsEntry("username", username).containsEntry("firstName", "Ann")
				.containsEntry("email", username);
		// getApiKey returns the key generated above, so the generated key is stored for the user.
		assertThat(userService.getApiKey(username).getKey()).isEqualTo(key);
	}

	@Test
	void refusesATakenNameAndUnknownUsers() {
		String username = users.register();
		// A name that is already taken is refused with a ManagerException whose message names it;
		// id -1 matches no entity, and an unknown name cannot get an API key.
		assertThatThrownBy(() -> userService.register(Users.newUser(username)))
				.isInstanceOf(ManagerException.class).hasMessageContaining(username);
		assertThatThrownBy(() -> userService.changePassword(-1L, "x")).isInstanceOf(EntityNotFoundException.class);
		assertThatThrownBy(() -> userService.generateApiKey(Users.uniqueName())).isInstanceOf(ManagerException.class);
	}

	@Test
	void emailConfirmationAndPasswordResetBelongToTheSandboxEditionOnly() {
		String username = users.register();
		Long id = userService.findByUsername(username).getId();
		// All three email flows throw UnsupportedOperationException in this edition, whatever the
		// code passed.
		assertThatThrownBy(() -> userService.confirmEmail(id, "code")).isInstanceOf(UnsupportedOperationException.class);
		assertThatThrownBy(() -> userService.sendResetPasswordEmail(username)).isInstanceOf(UnsupportedOperationException.class);
		assertThatThrownBy(() -> userService.resetPassword(userService.findApiUserById(id), "code"))
				.isInstanceOf(UnsupportedOperationException.class);
	}
}
