/*
 * Matches each import row to an existing Customer document by its CoNo value alone. It then
 * registers the row, the key column name and the found document with the base matcher.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seeks matches in existing data.
 */
public class UpdateCustomerMatcher extends Matcher {
	
	public UpdateCustomerMatcher(Importer importer) {
		super(importer);
	}

	@Override
	public void matchRow(int row, Map<String, Value> dataRow) {
		// Check if CoNo already exists
		Map<String, Value> values = new LinkedHashMap<String, Value>();
		values.put("CoNo", dataRow.get("CoNo"));
		Document document = getDocument("Customer", values);
		add(row, "CoNo", document, values);
	}

}
