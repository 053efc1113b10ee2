/*
 * Integration tests of the OAuth token endpoint and of the STOMP notification channel. token posts
 * form-encoded grants with a fixed client id and secret, and signIn uses it for the first user's
 * password grant. subscribe connects a SockJS STOMP client with the bearer token, subscribes to
 * the user's notifications and waits until the holder maps the user to the new session. next then
 * filters the received messages for a given text. The tests cover issuing and refreshing tokens,
 * refused credentials, consumers of the administration topic, and the notifications sent after a
 * run configuration changes.
 */
package com.garlania.auth;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlania.AppTestBase;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.lmo.LmoScenario;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.validation.IValidationState;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.socket.config.WebSocketPathsProperties;
import com.garlania.service.socket.holders.WebsocketAdministrationTopicUsersHolder;
import com.garlania.service.socket.holders.WebsocketNotificationTopicUsersHolder;
import com.garlania.service.socket.messages.SubscriptionMessage;
import com.garlania.validation.ValidationScenarios;

/**
 * The token endpoint (password and refresh-token grants) and the STOMP notifications of a signed-in
 * user.
 */
class TokenAndNotificationsTest extends AppTestBase {

	/**
	 * Username of the first user; the tests expect alx.first-user.username to have this value and
	 * its password to be "admin".
	 */
	private static final String ADMIN = "admin@localhost";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private WebsocketNotificationTopicUsersHolder topicUsersHolder;

	@Autowired
	private WebsocketAdministrationTopicUsersHolder administrationTopicUsersHolder;

	@SuppressWarnings("rawtypes")
	private ResponseEntity<Map> token(String... grant) {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("client_id", "client");
		form.add("client_secret", "secret");
		for (int i = 0; i < grant.length; i += 2) {
			form.add(grant[i], grant[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The raw Map type lets the JSON bodies of both success and error answers be read the same
		// way.
		return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
	}

	private Map<?, ?> signIn() {
		// Password grant of the first user; any status other than 200 fails the calling test here.
		var response = token("grant_type", "password", "username", ADMIN, "password", "admin");
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void issuesTokensForNameAndPasswordAndRenewsThemWithTheRefreshToken() {
		Map<?, ?> tokens = signIn();
		assertThat(tokens.get("access_token")).asString().isNotBlank();
		assertThat(tokens.get("refresh_token")).asString().isNotBlank();
		// 1 is expected as the id of the first user in the database.
		assertThat(tokens.get("user_id")).isEqualTo(1);

		// Besides the client credentials, the refresh grant needs only the refresh token.
		var renewed = token("grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token"));
		assertThat(renewed.getStatusCode()).isEqualTo(HttpStatus.OK);
		// Both tokens must differ from the first ones, so the refresh replaces the refresh token
		// as well.
		assertThat(renewed.getBody().get("access_token")).isNotNull().isNotEqualTo(tokens.get("access_token"));
		assertThat(renewed.getBody().get("refresh_token")).isNotNull().isNotEqualTo(tokens.get("refresh_token"));
	}

	@Test
	void refusesAWrongPasswordAndAWrongClientSecret() {
		var wrongPassword = token("grant_type", "password", "username", ADMIN, "password", "not-the-password");
		// A wrong password yields status 400 with the error invalid_grant.
		assertThat(wrongPassword.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(wrongPassword.getBody()).containsEntry("error", "invalid_grant");

		// The form is posted without explicit headers, so the form converter encodes the
		// MultiValueMap; the wrong client secret yields 401.
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", ADMIN);
		form.add("password", "admin");
		form.add("client_id", "client");
		form.add("client_secret", "guess");
		assertThat(rest.postForEntity("/oauth/token", form, Map.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
	}

	/** A STOMP client signed in as the first user and subscribed as the README says; its messages. */
	private BlockingQueue<String> subscribe() throws Exception {
		// The socket connects with the bearer token from a fresh password sign-in.
		String accessToken = (String) signIn().get("access_token");

		WebSocketStompClient client = new WebSocketStompClient(
				new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
		// Both plain strings and JSON objects are sent below, so both converters are needed.
		client.setMessageConverter(new CompositeMessageConverter(
				List.of(new StringMessageConverter(), new MappingJackson2MessageConverter())));
		WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
		handshake.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
		// The handler adapter ignores all session events, and waiting for the connection ends with
		// a TimeoutException after 10 s.
		StompSession session = client.connectAsync("http://127.0.0.1:" + port + "/alx-notifications-ws", handshake,
				new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Subscribing before the two sends below lets messages triggered by them reach the queue;
		// payloads are taken as bytes and decoded as UTF-8.
		session.subscribe("/user/notifications", new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return byte[].class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add(new String((byte[]) payload, StandardCharsets.UTF_8));
			}
		});
		// The earlier mapping of the user, used to tell when the subscription message below has
		// taken effect.
		String before = topicUsersHolder.getWsUsername(ADMIN);
		// A plain string payload, written by StringMessageConverter.
		session.send("/alx-api-ws/alx-notifications-ws", "userId=1");
		// Sent as JSON by MappingJackson2MessageConverter.
		session.send("/alx-api-ws/subscribe", new SubscriptionMessage(ADMIN));
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls every 50 ms for at most 10 s until the holder maps the user to something other
		// than before; on timeout the queue is returned anyway.
		while (topicUsersHolder.getWsUsername(ADMIN).equals(before) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return received;
	}

	/**
	 * The next message that holds the text. Other notifications (the user's details after the
	 * login message, or ones queued by earlier tests) may come first.
	 */
	private String next(BlockingQueue<String> received, String text) throws InterruptedException {
		String message;
		do {
			// Each poll waits up to 10 s; an empty poll ends the loop with null, which fails the
			// caller's contains assertion.
			message = received.poll(10, TimeUnit.SECONDS);
		} while (message != null && !message.contains(text));
		return message;
	}

	@Test
	void aSignedInStompClientReceivesTheNotificationsSentToItsUser() throws Exception {
		BlockingQueue<String> received = subscribe();
		notificationService.sendUserSettingsNotificationMessage(ADMIN);
		assertThat(next(received, "\"type\":\"settings\"")).contains("\"type\":\"settings\"");
	}

	@Test
	void aClientThatUnsubscribesFromTheAdministrationTopicIsNoLongerItsConsumer() throws Exception {
		// This client connects without any Authorization header.
		WebSocketStompClient client = new WebSocketStompClient(
				new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
		StompSession session = client.connectAsync("http://127.0.0.1:" + port + "/alx-notifications-ws",
				new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
		// The subscription must register a consumer in the holder, which is polled for up to 10 s.
		StompSession.Subscription subscription = session.subscribe(WebSocketPathsProperties.getAdministrationTopic(),
				new StompSessionHandlerAdapter() { });
		long deadline = System.currentTimeMillis() + 10_000;
		while (!administrationTopicUsersHolder.hasConsumers() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertThat(administrationTopicUsersHolder.hasConsumers()).isTrue();

		// Unsubscribing alone, with the session still open, must remove the consumer.
		subscription.unsubscribe();
		deadline = System.currentTimeMillis() + 10_000;
		while (administrationTopicUsersHolder.hasConsumers() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertThat(administrationTopicUsersHolder.hasConsumers()).isFalse();
		// The session disconnects only after the checks, so the consumer count must have dropped
		// through the unsubscribe alone.
		session.disconnect();
	}

	@Test
	void aChangedRunConfigurationIsToBeValidatedAgainAndItsClientIsToldOfTheChangeAndOfItsUndoStack() throws Exception {
		// The scenario is validated first, so the Outdated state checked below can only come from
		// the update.
		LmoScenario lmo = LmoScenario.create("LMO settings", context);
		var scenarios = new ValidationScenarios(context);
		scenarios.validate(lmo.scenarioId, ExperimentType.LAST_MILE_OPTIMIZATION);
		// The project is opened before subscribing and before the run configuration is changed
		// through the Open API.
		open(HttpMethod.GET, "/open/project/open?projectId=" + lmo.projectId, null, String.class);
		BlockingQueue<String> received = subscribe();

		JsonNode rc = get("/open/experiments/get-run-configuration?rcId=" + lmo.rcId);
		((ObjectNode) rc.get("configuration")).put("maxTravelTimeLimit", 7);
		open(HttpMethod.POST, "/open/experiments/update-run-configuration", rc, JsonNode.class);
		// The state is read inside the scenario through the ValidationManager and
		// ExperimentManager beans of the context.
		IValidationState state = scenarios.scenarios().inScenario(lmo.scenarioId,
				s -> context.getBean(ValidationManager.class).getRcState(context.getBean(ExperimentManager.class).getRC(lmo.rcId)));
		assertThat(state).isInstanceOf(IValidationState.Outdated.class);
		// Notifications are matched by type; the run configuration id appears in them as a JSON
		// string.
		assertThat(next(received, "\"type\":\"experiment-settings\"")).contains("\"rcId\":\"" + lmo.rcId + "\"");
		// The undo-redo notification only has to arrive within the polling time.
		assertThat(next(received, "\"type\":\"undo-redo\"")).isNotNull();
	}
}
