package de.norvovex.importer.update;

import de.norvovex.importer.reader.CsvReader;

/**
 * Reads the update files: a table separated by ";" whose first line names the columns by the
 * field names of the updated documents (e.g. "CoNo;KPSerNo;ContactName").
 */
public class UpdateReader extends CsvReader {

	public UpdateReader() {
		// No lines skipped and no names set, so the first line is the header.
		super( 0, ';' );
	}

}
