package com.garlania.service.security.license;

import com.garlania.data.auth.User;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.ILicenseValidator;
import com.garlania.service.exception.ManagerException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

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

	public LicenseAwareRequestInterceptor(@Lazy ILicenseValidator licenseValidator) {
		this.licenseValidator = licenseValidator;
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
		ManagerException.throwForbiddenIf(null == username || !licenseValidator.hasValidLicense(username),
				Messages.LicenseServer_IncorrectOrMissingLicense);
		return pjp.proceed();
	}

	/**
	 * The user passed to the method, else the signed-in user; null when there is none.
	 */
	private static String requestingUsername(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof User user) {
				return user.getUsername();
			}
		}
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return null != authentication && authentication.isAuthenticated()
				&& !(authentication instanceof AnonymousAuthenticationToken) ? authentication.getName() : null;
	}
}
