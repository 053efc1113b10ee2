/*
 * Carries the outcome of one validation check: a severity, a message code, the sources it
 * concerns, an optional source class, message arguments and an optional function that describes a
 * source. Callers build instances only through the static factories, which turn String varargs
 * into StringValue arguments and pick the matching private constructor. Everything except the
 * description producer is fixed at construction. Equality and hashing look only at message code
 * and severity.
 */
package com.garlania.service.business.validation;

import com.garlania.data.util.IStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Default implementation of IStatus.
 *
 */
public class Status implements IStatus{
	
	/**
	 * OK Status
	 */
	public static final Status OK = new Status(Severity.OK,Collections.emptyList(), null, "",Collections.emptyList());

	/**
	 * @return
	 */
	public static Status ok() {
		// Hands back the one shared OK instance instead of building a new one, so every caller
		// gets the same object.
		return OK;
	}
	
	/**
	 * @param messageCode
	 * @param sources
	 * @param args
	 * @return
	 */
	public static Status warning(String messageCode, List<?> sources, String... args) {
		// Each String in args becomes one StringValue argument, in order. An empty varargs call
		// gives an empty argument list, and the source class stays null.
		return new Status(Severity.WARNING, sources, null, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param sourceClazz
	 * @param sources
	 * @param args
	 * @return
	 */
	public static Status warning(String messageCode, Class<?> sourceClazz, List<?> sources, String... args) {
		return new Status(Severity.WARNING, sources, sourceClazz, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param args
	 * @return
	 */
	public static Status warning(String messageCode, String... args) {
		return new Status(Severity.WARNING, Collections.emptyList(), null, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param sourceDescriptionProducer
	 * @param args
	 * @return
	 */
	public static Status warning(String messageCode, Function<Object, String> sourceDescriptionProducer, String... args) {
		// Goes through the five-argument constructor, which leaves the source class null and then
		// stores the producer.
		return new Status(Severity.WARNING, Collections.emptyList(), messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()), sourceDescriptionProducer);
	}
	
	/**
	 * @param messageCode
	 * @param arg
	 * @return
	 */
	public static Status warning(String messageCode, StatusMessageArgument arg) {
		// List.of throws NullPointerException for a null arg, so this overload needs a non-null
		// argument.
		return new Status(Severity.WARNING, Collections.emptyList(), null, messageCode, List.of(arg));
	}
	
	/**
	 * @param messageCode
	 * @param sources
	 * @param args
	 * @return
	 */
	public static Status error(String messageCode, List<?> sources, String... args) {
		return new Status(Severity.ERROR, sources, null, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param sourceDescriptionProducer
	 * @param sources
	 * @param args
	 * @return
	 */
	public static Status error(String messageCode, Function<Object, String> sourceDescriptionProducer, List<?> sources, String... args) {
		// Uses the six-argument constructor so that the sources and the producer are both stored
		// in one step.
		return new Status(Severity.ERROR, sources, null, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()), sourceDescriptionProducer);
	}
	
	/**
	 * @param messageCode
	 * @param sourceClazz
	 * @param args
	 * @return
	 */
	public static Status error(String messageCode, Class<?> sourceClazz, String... args) {
		return new Status(Severity.ERROR, Collections.emptyList(), sourceClazz, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param args
	 * @return
	 */
	public static Status error(String messageCode, String... args) {
		return new Status(Severity.ERROR, Collections.emptyList(), null, messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()));
	}
	
	/**
	 * @param messageCode
	 * @param sourceDescriptionProducer
	 * @param args
	 * @return
	 */
	public static Status error(String messageCode, Function<Object, String> sourceDescriptionProducer, String... args) {
		return new Status(Severity.ERROR, Collections.emptyList(), messageCode, Arrays.stream(args).map(StatusMessageArgument.StringValue::of).collect(Collectors.toList()),sourceDescriptionProducer);
	}
	
	/**
	 * @param messageCode
	 * @param arg
	 * @return
	 */
	public static Status error(String messageCode, StatusMessageArgument arg) {
		return new Status(Severity.ERROR, Collections.emptyList(), null, messageCode, List.of((arg)));
	}
	
	/**
	 * The severity of this status.
	 */
	private final Severity severity;
	
	/**
	 * Key for the message, and one of the only two fields that equals and hashCode compare. OK
	 * uses an empty string here.
	 */
	private final String messageCode;
	
	/**
	 * The source producing this Status
	 */
	private final List<?> sources;
	
	/**
	 * Set only by the factories that take a Class; every other factory leaves it null.
	 */
	private final Class<?> sourceClazz;
	
	/**
	 * Kept as the list it was given; getArgs copies it into a new array on each call.
	 */
	private final List<StatusMessageArgument> args;
	
	/**
	 * The producer for string representing the source.
	 */
	private Function<Object, String> sourceDescriptionProducer;
	 
	/**
	 * @param severity
	 * @param sources
	 * @param sourceClazz
	 * @param messageCode
	 * @param args
	 */
	private Status(Severity severity, List<?> sources,Class<?> sourceClazz, String messageCode, List<StatusMessageArgument> args) {
		super();
		// Rejects a null severity with NullPointerException, so every Status has a non-null
		// severity.
		Objects.requireNonNull(severity);
		this.severity = severity;
		this.messageCode = messageCode;
		// Copies sources, so later changes to the caller's list do not reach this status. A null
		// list throws NullPointerException.
		this.sources = new ArrayList<>(sources);
		this.sourceClazz = sourceClazz;
		this.args = args;
	}
	
	/**
	 * @param severity
	 * @param sources
	 * @param sourceClazz
	 * @param messageCode
	 * @param args
	 * @param sourceDescriptionProducer
	 */
	private Status(Severity severity, List<?> sources,Class<?> sourceClazz, String messageCode, List<StatusMessageArgument> args, Function<Object, String> sourceDescriptionProducer) {
		super();
		Objects.requireNonNull(severity);
		this.severity = severity;
		this.messageCode = messageCode;
		this.sources = new ArrayList<>(sources);
		this.sourceClazz = sourceClazz;
		this.args = args;
		this.sourceDescriptionProducer = sourceDescriptionProducer;
	}
	
	
	/**
	 * @param severity
	 * @param sources
	 * @param messageCode
	 * @param args
	 * @param sourceDescriptionProducer
	 */
	private Status(Severity severity, List<?> sources, String messageCode, List<StatusMessageArgument> args, Function<Object, String> sourceDescriptionProducer) {
		// The delegate constructor does not take a producer, so it has to be set after the
		// this(...) call.
		this(severity, sources,null, messageCode, args);
		this.sourceDescriptionProducer = sourceDescriptionProducer;
	}

	public Function<Object, String> getSourceDescriptionProducer() {
		return sourceDescriptionProducer;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessageCode() {
		return messageCode;
	}
		
	@Override
	public StatusMessageArgument[] getArgs() {
		return args.toArray(new StatusMessageArgument[0]);
	}

	@Override
	public boolean isOK() {
		// Only the OK severity counts as OK; a warning is not OK.
		return severity == Severity.OK;
	}

	@Override
	public List<?> getSources() {
		return sources;
	}

	@Override
	public Class<?> getSourceClazz() {
		return sourceClazz;
	}

	@Override
	public int hashCode() {
		// Uses the standard 31-multiplier combination over the same two fields that equals
		// compares, which keeps hashCode consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((messageCode == null) ? 0 : messageCode.hashCode());
		result = prime * result + ((severity == null) ? 0 : severity.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// For example, error("x", "a") and error("x", "b") are equal, because args, sources,
		// source class and producer are never compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Status other = (Status) obj;
		// A null message code matches only another null code, which avoids calling equals on null.
		if (messageCode == null) {
			if (other.messageCode != null)
				return false;
		} else if (!messageCode.equals(other.messageCode))
			return false;
		if (severity != other.severity)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Prints only severity and message code, e.g. "Status " followed by the severity's string
		// form, a colon and the code. Arguments and sources are left out.
		return String.format("Status %s: %s", severity, messageCode);
	}
	 
}
