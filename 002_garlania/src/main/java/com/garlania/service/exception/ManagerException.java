/*
 * Nests one subclass per HTTP outcome under an unchecked base, and Spring's ResponseStatus
 * annotation makes each one answer with its status when it is not handled. The static helpers test
 * a condition and throw the matching subclass. They run String.format only when arguments are
 * given, so a message with a literal percent sign passes unchanged when there are none.
 */
package com.garlania.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The exceptions the managers and services throw, each answered with its HTTP status, and the
 * checks that throw them. Messages given with arguments are formatted with String.format.
 */
public class ManagerException extends RuntimeException {

	public ManagerException(String message) {
		super(message);
	}

	public ManagerException(Throwable cause) {
		super(cause);
	}

	/**
	 * The id constructor builds the same message shape as throwNotFound, with "Element" as the
	 * kind; for example, id 42 gives "Element '42' not found".
	 */
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public static class ElementNotFoundException extends ManagerException {
		public ElementNotFoundException(String message) {
			super(message);
		}

		public ElementNotFoundException(long id) {
			super("Element '" + id + "' not found");
		}
	}

	@ResponseStatus(HttpStatus.CONFLICT)
	public static class ConflictException extends ManagerException {
		public ConflictException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
	public static class UnprocessableException extends ManagerException {
		public UnprocessableException(String message) {
			super(message);
		}
	}

	/**
	 * Extends UnprocessableException, so handlers that catch the parent also catch it; it repeats
	 * the same status annotation.
	 */
	@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
	public static class UnprocessableExportException extends UnprocessableException {
		public UnprocessableExportException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.FORBIDDEN)
	public static class ForbiddenException extends ManagerException {
		public ForbiddenException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public static class UnauthorizedException extends ManagerException {
		public UnauthorizedException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
	public static class ServiceUnavailableException extends ManagerException {
		public ServiceUnavailableException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public static class InternalException extends ManagerException {
		public InternalException(String message) {
			super(message);
		}

		public InternalException(Throwable cause) {
			super(cause);
		}
	}

	@ResponseStatus(HttpStatus.NOT_IMPLEMENTED)
	public static class UnimplementedException extends ManagerException {
		public UnimplementedException(String message) {
			super(message);
		}
	}

	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public static class InvalidPropertyValueException extends ManagerException {
		public InvalidPropertyValueException(String message) {
			super(message);
		}
	}

	/**
	 * Declared void but always throws, so the compiler still needs a return or throw after a call.
	 * For example, ("Scenario", 7) gives "Scenario '7' not found".
	 */
	public static void throwNotFound(String what, Object id) {
		throw new ElementNotFoundException(what + " '" + id + "' not found");
	}

	public static void throwNotFoundIf(boolean condition, String what, Object id) {
		if (condition) {
			throwNotFound(what, id);
		}
	}

	/**
	 * The message arguments are evaluated even when the condition is false; only the formatting
	 * and the throw wait for a true condition.
	 */
	public static void throwConflictIf(boolean condition, String message, Object... args) {
		if (condition) {
			throw new ConflictException(format(message, args));
		}
	}

	public static void throwForbiddenIf(boolean condition, String message, Object... args) {
		if (condition) {
			throw new ForbiddenException(format(message, args));
		}
	}

	public static void throwUnauthorizedIf(boolean condition, String message, Object... args) {
		if (condition) {
			throw new UnauthorizedException(format(message, args));
		}
	}

	public static void throwServiceUnavailableIf(boolean condition, String message, Object... args) {
		if (condition) {
			throw new ServiceUnavailableException(format(message, args));
		}
	}

	/**
	 * Unlike its siblings, the name has no If suffix, but it also throws only when the condition
	 * is true.
	 */
	public static void throwInternal(boolean condition, String message, Object... args) {
		if (condition) {
			throw new InternalException(format(message, args));
		}
	}

	/**
	 * Returns the exception instead of throwing it, so the caller writes throw
	 * invalidPropertyValue(...). For example, ("weight", -1) gives "Invalid value '-1' of weight".
	 */
	public static InvalidPropertyValueException invalidPropertyValue(String property, Object value) {
		return new InvalidPropertyValueException("Invalid value '" + value + "' of " + property);
	}

	private static String format(String message, Object... args) {
		// With no arguments the text is returned as is, so a message ending in "50%" survives;
		// passed to String.format with arguments, that same text would throw.
		return args.length == 0 ? message : String.format(message, args);
	}
}
