// Stand-in for the outside simulation engine: the factory of XML parsers.
package com.anylogic.xml;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * Hands out JDOM2 parsers.
 */
public final class XMLParserFactory {

	private XMLParserFactory() {
	}

	/**
	 * A new non-validating JDOM2 SAX parser; callers may change its settings.
	 */
	public static SAXBuilder newParser() {
		return new SAXBuilder(XMLReaders.NONVALIDATING);
	}
}
