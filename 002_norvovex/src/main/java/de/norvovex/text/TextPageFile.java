/*
 * Offers a static export entry point taking a TextPage and a target File.
 */
package de.norvovex.text;

import java.io.File;

public class TextPageFile {

	public static void export( TextPage page, File file ) {
	}

}
