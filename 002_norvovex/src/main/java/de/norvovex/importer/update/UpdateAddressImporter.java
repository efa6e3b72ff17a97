/*
 * Configures the importer for Address updates with the update parser and reader, a matcher keyed
 * by ZASerNo, the address converter and a plain Validator. The cols array drives both prepareTypes
 * and initMappings, so every listed column maps to an Address field of the same name.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;

import java.util.HashMap;
import java.util.Map;

public class UpdateAddressImporter extends Importer {
	
	// Bei Aendern hier die init-Funktion beachten
	String[] cols=new String[]{"ZASerNo", "CoNo", "AddressType", "Country", "PostalCode", "City", "Street", "Building", "District"};

	public UpdateAddressImporter(Application application, Logger log) {
		super(application, log);
	}
	
	@Override
	protected Parser createParser() {
		return (new UpdateParser(new UpdateReader()));
	}
	
	@Override
	protected Matcher createMatcher() {
		return (new UpdateAddressMatcher(this));
	}

	@Override
	protected Converter createConverter() {
		return (new UpdateAddressConverter(this));
	}
	
	@Override
	protected Validator createValidator() {
		return (new Validator());
	}

	@Override
	protected void onSave(Document doc) {
		
	}

	@Override
	protected void onImport() {
		
	}

	@Override
	protected Map<String[], String> prepareTypes() {
		Map<String[], String> l = new HashMap<String[], String>();
		// The cols array itself is the key, so the column set registered for Address is exactly
		// the one used to build the mapping.
		l.put(cols, "Address");
		return (l);
	}

	@Override
	protected void initMappings() {
		Map<String,String> m = new HashMap<String,String>();
		m = new HashMap<String, String>();
		// Each column maps to itself, so ZASerNo fills ZASerNo and Country fills Country; the
		// converter reads this back through getMapping("Address").
		for (String s : cols) {
			m.put(s, s);
		}
		mappings.put("Address", m);
	}

	@Override
	protected boolean onInvalid(Document doc) {
		return false;
	}	
	
}
