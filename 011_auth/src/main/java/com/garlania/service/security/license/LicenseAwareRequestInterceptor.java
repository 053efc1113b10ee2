/*
 * Spring AOP aspect that checks for a license before each request method marked with
 * LicenseAwareRequest, either directly or through a meta-annotation, and skips methods marked
 * LicenseUnawareRequest. proceed looks for the user in three steps: a User among the call's
 * arguments, then the authenticated, non-anonymous principal of the security context, then the
 * owner of the API key in the current HTTP request's Authorization header. The name it finds goes
 * to ILicenseValidator. When there is no name or no valid license, ManagerException's forbidden
 * error stops the call before it runs. The order of 30 places this aspect inside aspects of lower
 * order, which therefore run first.
 */
package com.garlania.service.security.license;

import com.garlania.data.auth.User;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.ILicenseValidator;
import com.garlania.service.business.UserManager;
import com.garlania.service.exception.ManagerException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect that implements {@link LicenseAwareRequest}: the call goes on only when the requesting
 * user has a valid license, otherwise it is refused as forbidden.
 */
@Aspect
@Component
public class LicenseAwareRequestInterceptor implements Ordered {

	/**
	 * Runs inside the aspects of order 20, e.g. the one that puts the API key's user into the
	 * "user" parameter, so that user is known here.
	 */
	private static final int ORDER = 30;

	private final ILicenseValidator licenseValidator;

	private final UserManager userManager;

	public LicenseAwareRequestInterceptor(@Lazy ILicenseValidator licenseValidator, @Lazy UserManager userManager) {
		this.licenseValidator = licenseValidator;
		this.userManager = userManager;
	}

	@Override
	public int getOrder() {
		return ORDER;
	}

	/**
	 * Matches methods carrying the annotation itself or an annotation annotated with it, unless
	 * the method carries {@link LicenseUnawareRequest}.
	 */
	@Around("(execution(@com.garlania.service.security.license.LicenseAwareRequest * *(..))"
			+ " || execution(@(@com.garlania.service.security.license.LicenseAwareRequest *) * *(..)))"
			+ " && !@annotation(com.garlania.service.security.license.LicenseUnawareRequest)")
	public Object proceed(ProceedingJoinPoint pjp) throws Throwable {
		String username = requestingUsername(pjp.getArgs());
		if (null == username) {
			username = apiKeyUsername();
		}
		// A missing user and a failed validation both give the same forbidden error with
		// LicenseServer_IncorrectOrMissingLicense; the validator is not asked when the name is
		// null.
		ManagerException.throwForbiddenIf(null == username || !licenseValidator.hasValidLicense(username),
				Messages.LicenseServer_IncorrectOrMissingLicense);
		return pjp.proceed();
	}

	/**
	 * The user of the API key in the request's Authorization header, for methods of the Open API
	 * that take no user parameter; null when there is no request or no such key.
	 */
	private String apiKeyUsername() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (!(attributes instanceof ServletRequestAttributes servletAttributes)) {
			return null;
		}
		String apiKey = servletAttributes.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
		if (null == apiKey) {
			return null;
		}
		try {
			// A ManagerException from the lookup counts as no user, so the request is refused.
			return userManager.findByApiKey(apiKey).getUsername();
		} catch (ManagerException e) {
			return null;
		}
	}

	/**
	 * The user passed to the method, else the signed-in user; null when there is none.
	 */
	private static String requestingUsername(Object[] args) {
		for (Object arg : args) {
			// The first User argument wins, even when a signed-in user is also present.
			if (arg instanceof User user) {
				return user.getUsername();
			}
		}
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return null != authentication && authentication.isAuthenticated()
				&& !(authentication instanceof AnonymousAuthenticationToken) ? authentication.getName() : null;
	}
}
