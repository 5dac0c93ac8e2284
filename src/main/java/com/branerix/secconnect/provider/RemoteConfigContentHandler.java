package com.branerix.secconnect.provider;

import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the remote SSO config: the trimmed text of each element goes into the given map under the
 * element's lower-cased name; elements without text are skipped.
 */
public class RemoteConfigContentHandler extends DefaultHandler {

	private final Map<String, String> config;

	private final StringBuilder text = new StringBuilder();

	public RemoteConfigContentHandler(Map<String, String> config) {
		this.config = config;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Drops any text gathered before this element opened, so whitespace between tags never
		// prefixes its value.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may split one element's text over several calls, so each piece is appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (value.length() > 0) {
			// Locale.ENGLISH keeps the keys the same whatever the device's locale is.
			config.put(localName.toLowerCase(Locale.ENGLISH), value);
		}
		// Cleared at every end as well, so a parent's end sees only what follows its last child,
		// usually whitespace, and is skipped.
		text.setLength(0);
	}
}
