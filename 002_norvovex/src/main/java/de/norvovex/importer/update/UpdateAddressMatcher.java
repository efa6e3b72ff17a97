/*
 * Matches each Address row to an existing document by ZASerNo alone; the key map holds only that
 * column, and a row without it puts a null value into the lookup.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateAddressMatcher extends Matcher {
	
	public UpdateAddressMatcher(Importer importer) {
		super(importer);
	}

	@Override
	public void matchRow(int row, Map<String, Value> dataRow) {
		Map<String, Value> values = new LinkedHashMap<String, Value>();
		values.put("ZASerNo", dataRow.get("ZASerNo"));
		Document document = getDocument("Address", values);
		add(row, "ZASerNo", document, values);
	}

}
