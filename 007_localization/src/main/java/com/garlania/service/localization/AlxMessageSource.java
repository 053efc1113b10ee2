/*
 * Wraps a Spring ResourceBundleMessageSource for code lookup and adds a reverse lookup from text
 * to code. getMessage resolves a code, replacing a null locale with the JVM default.
 * getMessageCodeCachedIgnoreCase builds, once per locale, an index from lower-cased text to code
 * out of getMessages, which reads the whole bundle through the nested BundleMessageSource. The
 * index map is shared between threads and never cleared.
 */
package com.garlania.service.localization;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Service;

/**
 * The program's message source: resolves message codes against the {@code messages} resource
 * bundle (UTF-8). A code without a text resolves to the code itself, so texts that merely contain
 * codes, or contain none, pass through unchanged.
 */
@Service
public class AlxMessageSource implements IAlxMessageSource {

	/** Base name of the resource bundle holding the texts. */
	public static final String BASENAME = "messages";

	/**
	 * Private subclass instance, so whole bundles can be read through its bundle method.
	 */
	private final BundleMessageSource source = new BundleMessageSource( );

	/** Per locale: lower-cased text to the code that carries it. */
	private final Map<Locale, Map<String, String>> codesByText = new ConcurrentHashMap<>( );

	/**
	 * With system-locale fallback off, a locale without its own bundle falls back to the base
	 * bundle rather than the system locale's. With code-as-default on, a missing code comes back
	 * as the code itself instead of throwing.
	 */
	public AlxMessageSource() {
		this.source.setBasename( BASENAME );
		this.source.setDefaultEncoding( StandardCharsets.UTF_8.name( ) );
		this.source.setFallbackToSystemLocale( false );
		this.source.setUseCodeAsDefaultMessage( true );
	}

	@Override
	public String getMessage( final String code, final Object[] parameterContent, final Locale locale ) {
		// A null code returns null without asking the bundle.
		if ( code == null ) {
			return null;
		}
		// A null locale is replaced by the JVM default locale before the lookup.
		return this.source.getMessage( code, parameterContent, orDefault( locale ) );
	}

	@Override
	public String getMessage( final String code, final Locale locale ) {
		return getMessage( code, null, locale );
	}

	/**
	 * Returns every code of the locale with its raw text (placeholders not filled).
	 */
	@Override
	@Deprecated(forRemoval = true)
	@SuppressWarnings("removal")
	public Map<String, String> getMessages( final Locale locale ) {
		// ResourceBundle.keySet also includes the parent bundles' keys, so codes present only in
		// the base bundle are listed too.
		final var bundle = this.source.bundle( orDefault( locale ) );
		// No bundle for the base name yields an empty map rather than an error.
		if ( bundle == null ) {
			return Collections.emptyMap( );
		}
		// TreeMap sorts the codes, and indexTexts relies on that order for a stable first code per
		// text.
		final Map<String, String> messages = new TreeMap<>( );
		for ( final var code : bundle.keySet( ) ) {
			messages.put( code, bundle.getString( code ) );
		}
		return Collections.unmodifiableMap( messages );
	}

	/**
	 * Finds the code whose text in the locale equals the given text, ignoring case. The text index
	 * of each locale is built once and kept. Returns null when no text matches.
	 */
	@Override
	public String getMessageCodeCachedIgnoreCase( final String code, final Locale locale ) {
		if ( code == null ) {
			return null;
		}
		final var effectiveLocale = orDefault( locale );
		// computeIfAbsent builds a locale's index at most once; a null locale shares the entry of
		// the JVM default locale.
		final var index = this.codesByText.computeIfAbsent( effectiveLocale, this::indexTexts );
		// The argument is a text, not a code. It is trimmed and lower-cased with the same locale
		// as the index keys, so "Total Cost " finds the entry stored as "total cost".
		return index.get( code.trim( ).toLowerCase( effectiveLocale ) );
	}

	/**
	 * Calls the deprecated getMessages, hence the suppression.
	 */
	@SuppressWarnings("removal")
	private Map<String, String> indexTexts( final Locale locale ) {
		final Map<String, String> index = new ConcurrentHashMap<>( );
		// Codes are visited in sorted order, so the first code of a shared text wins every time.
		getMessages( locale ).forEach( ( code, text ) -> index.putIfAbsent( text.trim( ).toLowerCase( locale ), code ) );
		return index;
	}

	/**
	 * Null means the JVM default locale.
	 */
	private static Locale orDefault( final Locale locale ) {
		return locale != null ? locale : Locale.getDefault( );
	}

	/** Opens the bundle lookup of the Spring message source to read whole bundles. */
	private static final class BundleMessageSource extends ResourceBundleMessageSource {

		/**
		 * Exposes the protected getResourceBundle of the Spring class, which returns null when no
		 * bundle is found for the base name.
		 */
		ResourceBundle bundle( final Locale locale ) {
			return getResourceBundle( BASENAME, locale );
		}

	}

}
