/*
 * Calls the open translate endpoint over HTTP and checks its answers: a known code becomes its
 * English text, an unknown code comes back unchanged, each code inside a longer text is replaced
 * on its own, and a call with no text is refused.
 */
package com.garlania.localization;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.garlania.AppTestBase;

/**
 * The Open API's translate endpoint answers from the English texts.
 */
class TranslateEndpointTest extends AppTestBase {

	/**
	 * Appends the text to the query string as given and fails the test unless the status is 200,
	 * so callers only ever get the body of a successful answer.
	 */
	private String translate(String text) {
		var response = open(HttpMethod.GET, "/open/translate?stringToBeTranslated=" + text, null, String.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void answersTheEnglishTextOfAKnownCodeAndTheCodeItselfForAnUnknownOne() {
		assertThat(translate("i18n-Project-Unit-kg")).isEqualTo("kg");
		assertThat(translate("i18n-no-such-code")).isEqualTo("i18n-no-such-code");
		assertThat(translate("i18n-Project-Unit-CO2 (i18n-AExecutor_Internal_error)")).isEqualTo("CO2 (Internal error)");
	}

	@Test
	void refusesACallWithoutText() {
		assertThat(open(HttpMethod.GET, "/open/translate", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.BAD_REQUEST);
	}
}
