/*
 * Builds Customer documents from one import row, updating matched customers and creating new ones
 * for missing identifiers. Fields come through a copy of the Customer mapping that drops Country.
 * Country, the blocked state and the key-account Employee link are then set directly from the row.
 * New customers also get the Category "Customer - Supplier", and a created document whose type is
 * not Customer is dropped.
 */
package de.norvovex.importer.update;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateCustomerConverter extends Converter {
	
	/**
	 * Caches the Employee link found for each KAM value; only unique PersonalNumber hits are
	 * stored.
	 */
	private Map<Value,DocumentLink> kamCache = new HashMap<Value, DocumentLink>();   

	

	Map<String,String> mappingWithoutCountry = new HashMap<String, String>();

	public UpdateCustomerConverter(Importer importer) {
		super(importer);
		// The entries are copied once here, so later changes to the importer's Customer mapping do
		// not reach this converter.
		mappingWithoutCountry.putAll(importer.getMapping("Customer"));
		// Country is left out so fillDocument never writes the raw text; setCountry then writes it
		// only when a retranslation exists, and a matched customer otherwise keeps its stored
		// country.
		mappingWithoutCountry.remove("Country");

	}

	@Override
	protected CollectionDocument createDocuments(Map<String, Value> data, List<Document> matchedDocuments, Set<SimpleCompoundComparable> missing,
			Document settings) {
		CollectionDocument result = new CollectionDocument(application);
		
		// fill existing documents
		for (Document document : matchedDocuments) {
			fillDocument(document, data, mappingWithoutCountry);
			setCountry(document, data);
			setBlocked(document, data);
			setKAM(document, data);
			result.addDocument(document);
		}

		// fill missing documents with default values
		for (SimpleCompoundComparable identifier : missing) {
			Document document = this.createDocument(identifier);
			String type = document.getType();
			if (J.equal(type, "Customer")) {
				fillDocument(document, data, mappingWithoutCountry);
				document.setValue("Category", "Customer - Supplier");
				setCountry(document, data);
				setBlocked(document, data);
				
				setKAM(document, data);

				result.addDocument(document);
			}
		}
		
		return result;
	}
	
	private void setKAM(Document document, Map<String, Value> data) {
		Value kam = data.get("KAM");
		if (!J.isNull(kam)) {
			DocumentLink link = kamCache.get(kam);
			if (link == null) {
				Query q = Query.create("Employee");
				q.add("PersonalNumber", "=", kam);
				CollectionDocument kamEmployees = application.perform(q);
				if (kamEmployees.getDocumentCount() == 1) {
					link = kamEmployees.getDocumentLink(0);
					kamCache.put(kam, link);
				}
			}
			// A KAM with zero or several matching employees arrives here with a null link and is
			// queried again on the next row.
			document.set("Kam", link);
		} else {
			document.set("Kam", new Value(Value.TYPE_DOCUMENT_LINK)); // remove kam
		}
	}

	
	private void setCountry(Document document, Map<String, Value> data) {
		Value countryOrig = data.get("Country");
		if (!J.isNull(countryOrig)) { // can be null if the column is not delivered
			Map<String,String> retranslations = Captions.getInstance().retranslate("German", countryOrig.stringValue());
			if (retranslations!=null && retranslations.containsKey("Value.Country")) {
				document.setValue("Country", retranslations.get("Value.Country"));
			}
		}
	}
	
	private void setBlocked(Document document, Map<String, Value> data) {
		boolean blocked = false;
		Value blockedValue = data.get("Blocked");
		// Case and surrounding spaces are ignored, so " Y " counts, while any other text or a
		// missing column leaves blocked false.
		if (!J.isNull(blockedValue) && blockedValue.stringValue().toLowerCase().trim().equals("y")) {
			blocked = true;
		}
		Value deletedValue = data.get("Deleted");
		// A deleted row also blocks: Blocked "n" with Deleted "y" yields true. Blocked is always
		// written, so a row with neither flag set unblocks an existing customer.
		if (!blocked && !J.isNull(deletedValue) && deletedValue.stringValue().toLowerCase().trim().equals("y")) {
			blocked = true;
		}
		document.setValue("Blocked", new Value(blocked));
	}

}
