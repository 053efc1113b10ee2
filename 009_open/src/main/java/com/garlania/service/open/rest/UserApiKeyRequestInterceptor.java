/*
 * Around advice for methods annotated UserApiKeyAuthorizedRequest. It resolves a User from the
 * current request's Authorization header via UserManager. It writes that user and a fresh random
 * UUID string into the intercepted method's arguments named user and commandUUID, ignoring case.
 * It then records the username with UserAwareFormatters and runs the method.
 */
package com.garlania.service.open.rest;

import com.garlania.data.auth.User;
import com.garlania.service.business.UserManager;
import com.garlania.service.domain.util.UserAwareFormatters;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect that implements UserApiKeyAuthorizedRequest annotation
 *
 */
@Aspect
@Component
@RequiredArgsConstructor
public class UserApiKeyRequestInterceptor implements Ordered {

	/**
	 * Spring injects 20 through the setter. As an Ordered aspect, this value ranks it against
	 * other advice, with lower values running earlier.
	 */
	@Setter(onMethod_ = @Value("20"))
	@Getter
	private int order;

	private final UserManager userManager;

	@Around("@annotation(userApiKeyAuthorizedRequest)")
	public Object proceed(ProceedingJoinPoint pjp, UserApiKeyAuthorizedRequest userApiKeyAuthorizedRequest) throws Throwable {
		// Throws if no request is bound to the current thread. The check below rejects attribute
		// kinds that are not servlet-based.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		if (!(requestAttributes instanceof ServletRequestAttributes)) {
			throw new IllegalStateException("Failed to get servlet request attributes.");
		}

		HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
		// The raw header value is used as the API key, with no scheme prefix stripped.
		String apiKey = request.getHeader(HttpHeaders.AUTHORIZATION);

		User user = userManager.findByApiKey(apiKey);

		String[] parametersNames = ((MethodSignature) pjp.getSignature()).getParameterNames();
		Object[] pjpArgs = pjp.getArgs();

		// Inject the resolved user and a fresh command id into the matching parameters
		boolean setCommand = false;
		boolean setUser = false;
		// Example: for convertGFAResultToScenario(user, locale, runId, scenarioType, parameters),
		// index 0 gets the user. There is no commandUUID parameter, so the loop scans all five.
		for (int i = 0; i < parametersNames.length; i++) {
			if (parametersNames[i].equalsIgnoreCase("user")) {
				pjpArgs[i] = user;
				setUser = true;
			} else if (parametersNames[i].equalsIgnoreCase("commandUUID")) {
				pjpArgs[i] = UUID.randomUUID().toString();
				setCommand = true;
			}

			if (setCommand && setUser) {
				break;
			}
		}

		UserAwareFormatters.setUsername(user.getUsername());

		return pjp.proceed(pjp.getArgs());
	}

}
