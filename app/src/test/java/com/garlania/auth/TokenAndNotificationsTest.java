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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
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

import com.garlania.AppTestBase;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.socket.holders.WebsocketNotificationTopicUsersHolder;
import com.garlania.service.socket.messages.SubscriptionMessage;

/**
 * The token endpoint (password and refresh-token grants) and the STOMP notifications of a signed-in
 * user.
 */
class TokenAndNotificationsTest extends AppTestBase {

	private static final String ADMIN = "admin@localhost";

	@LocalServerPort
	private int port;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private WebsocketNotificationTopicUsersHolder topicUsersHolder;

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
		return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
	}

	private Map<?, ?> signIn() {
		var response = token("grant_type", "password", "username", ADMIN, "password", "admin");
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void issuesTokensForNameAndPasswordAndRenewsThemWithTheRefreshToken() {
		Map<?, ?> tokens = signIn();
		assertThat(tokens.get("access_token")).asString().isNotBlank();
		assertThat(tokens.get("refresh_token")).asString().isNotBlank();
		assertThat(tokens.get("user_id")).isEqualTo(1);

		var renewed = token("grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token"));
		assertThat(renewed.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(renewed.getBody().get("access_token")).isNotNull().isNotEqualTo(tokens.get("access_token"));
		assertThat(renewed.getBody().get("refresh_token")).isNotNull().isNotEqualTo(tokens.get("refresh_token"));
	}

	@Test
	void refusesAWrongPasswordAndAWrongClientSecret() {
		var wrongPassword = token("grant_type", "password", "username", ADMIN, "password", "not-the-password");
		assertThat(wrongPassword.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(wrongPassword.getBody()).containsEntry("error", "invalid_grant");

		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", ADMIN);
		form.add("password", "admin");
		form.add("client_id", "client");
		form.add("client_secret", "guess");
		assertThat(rest.postForEntity("/oauth/token", form, Map.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
	}

	@Test
	void aSignedInStompClientReceivesTheNotificationsSentToItsUser() throws Exception {
		String accessToken = (String) signIn().get("access_token");

		WebSocketStompClient client = new WebSocketStompClient(
				new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
		client.setMessageConverter(new CompositeMessageConverter(
				List.of(new StringMessageConverter(), new MappingJackson2MessageConverter())));
		WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
		handshake.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
		StompSession session = client.connectAsync("http://127.0.0.1:" + port + "/alx-notifications-ws", handshake,
				new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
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
		String before = topicUsersHolder.getWsUsername(ADMIN);
		session.send("/alx-api-ws/alx-notifications-ws", "userId=1");
		session.send("/alx-api-ws/subscribe", new SubscriptionMessage(ADMIN));
		long deadline = System.currentTimeMillis() + 10_000;
		while (topicUsersHolder.getWsUsername(ADMIN).equals(before) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}

		notificationService.sendUserSettingsNotificationMessage(ADMIN);

		// the session's own messages (user-detail, sent when it signs in) may come first
		String message;
		do {
			message = received.poll(10, TimeUnit.SECONDS);
		} while (message != null && !message.contains("\"type\":\"settings\""));
		assertThat(message).contains("\"type\":\"settings\"");
		session.disconnect();
	}
}
