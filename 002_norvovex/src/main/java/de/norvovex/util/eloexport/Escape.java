/*
 * Escapes text by Java string-literal rules, returning null for null input.
 */
package de.norvovex.util.eloexport;

import org.apache.commons.lang.StringEscapeUtils;

public class Escape {
	
	protected static String esc(String s) {
		new StringEscapeUtils();
		s=StringEscapeUtils.escapeJava(s);
		return s;
	}

}
