/*
 * Wraps the table rows it receives into ImportData unchanged; no column is renamed, filtered or
 * reordered in this step.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportData;
import de.norvovex.importer.Parser;
import de.norvovex.importer.reader.Reader;

import java.util.List;
import java.util.Map;

public class UpdateParser extends Parser {

	public UpdateParser(Reader reader) {
		super(reader);
	}

	@Override
	protected ImportData prepareTable(List<Map<String, Value>> tableRows) {
		return (new ImportData(tableRows));
	}
	
}
