/*
 * Matches each import row to an existing Contact by its KPSerNo value alone. It then registers the
 * row, the key column name and the found document with the base matcher.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdatePersonMatcher extends Matcher {
	
	public UpdatePersonMatcher(Importer importer) {
		super(importer);
	}

	@Override
	public void matchRow(int row, Map<String, Value> dataRow) {
		// Check if KPSerNo already exists
		Map<String, Value> values = new LinkedHashMap<String, Value>();
		values.put("KPSerNo", dataRow.get("KPSerNo"));
		Document document = getDocument("Contact", values);
		add(row, "KPSerNo", document, values);
	}

}
