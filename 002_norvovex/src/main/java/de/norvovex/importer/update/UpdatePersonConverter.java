/*
 * Builds Contact documents from one import row, filling matched and newly created contacts the
 * same way. Values first come through the importer's Contact mapping. Later steps link the
 * Customer by CoNo and an Address by ZASerNo, translate salutation and language texts, and set the
 * blocked and deleted flags. The Customer and Address lookups each keep their own cache for the
 * life of this converter.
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

public class UpdatePersonConverter extends Converter {
	
	private Map<Value,DocumentLink> coNoCache = new HashMap<Value, DocumentLink>();
	/**
	 * Keyed by the row's AddAddress value, which is matched against the ZASerNo of Address
	 * documents.
	 */
	private Map<Value,DocumentLink> addressCache = new HashMap<Value, DocumentLink>();
	
	

	private Map<String,String> genderMapping = new HashMap<String, String>();

	public UpdatePersonConverter(Importer importer) {
		super(importer);
		genderMapping.put("Herr", "Male");
		genderMapping.put("Frau", "Female");
	}

	@Override
	protected CollectionDocument createDocuments(Map<String, Value> data, List<Document> matchedDocuments, Set<SimpleCompoundComparable> missing,
			Document settings) {
		CollectionDocument result = new CollectionDocument(application);
		
		// fill existing documents
		for (Document document : matchedDocuments) {
			setCommonValues(data, document);
			result.addDocument(document);
		}

		// fill missing documents with default values
		for (SimpleCompoundComparable identifier : missing) {
			Document document = this.createDocument(identifier);
			setCommonValues(data, document);
			result.addDocument(document);
		}
		
		return result;
	}

	private void setCommonValues(Map<String, Value> data, Document document) {
		// The mapping must come first: setLanguage reads Language and OtherLanguage back from the
		// document, and setGender overwrites Gender, which the mapping also covers.
		fillDocument(document, data, importer.getMapping("Contact"));
		setCustomer(document, data);
		setGender(document, data);
		setLanguage(document, data);
		setAddress(document, data);
		setBlocked(document, data);
	}
	
	private void setBlocked(Document document, Map<String, Value> data) {
		boolean blocked = false;
		boolean deleted = false;

		Value blockedValue = data.get("Blocked");
		if (!J.isNull(blockedValue) && blockedValue.stringValue().toLowerCase().trim().equals("y")) {
			blocked = true;
		}
		
		Value deletedValue = data.get("Deleted");
		// Both flags are read case-insensitively after trimming, so "Y" and " y" both count as
		// yes.
		if (!J.isNull(deletedValue) && deletedValue.stringValue().toLowerCase().trim().equals("y")) {
			deleted = true;
		}

		if (deleted) {
			// item is marked as deleted, so it has to be blocked
			blocked = true;
		}

		// With Blocked missing and Deleted "y", the document stores Blocked true and Deleted true.
		// Both fields are always written, so a row with neither flag clears them.
		document.setValue("Blocked", new Value(blocked));
		document.setValue("Deleted", new Value(deleted));
	}
	
	private void setAddress(Document document, Map<String, Value> data) {
		Value zaSerNo = data.get("AddAddress");
		if (!J.isNull(zaSerNo)) {
			DocumentLink link = addressCache.get(zaSerNo);
			if (link == null) {
				Query q = Query.create("Address");
				q.add("ZASerNo", "=", zaSerNo);
				CollectionDocument addresses = application.perform(q);
				// Zero or several addresses with that ZASerNo are not cached, so the query repeats
				// on later rows and the field is set with a null link.
				if (addresses.getDocumentCount() == 1) {
					link = addresses.getDocumentLink(0);
					addressCache.put(zaSerNo, link);
				}
			}
			document.set("AddAddress", link);
		}
	}
	
	private void setLanguage(Document document, Map<String, Value> data) {
		setLanguage(document, "Language", data);
		setLanguage(document, "OtherLanguage", data);
	}
	
	private void setLanguage(Document document, String fieldName, Map<String, Value> data) {
		Value languageOrig = document.getValue(fieldName);
		if (!J.isNull(languageOrig)) {
			// Unlike the country text in the other converters, the language text is lowercased
			// before retranslation, so "English" and "english" are looked up the same way.
			Map<String,String> retranslations = Captions.getInstance().retranslate("German", languageOrig.stringValue().toLowerCase());
			if (retranslations!=null && retranslations.containsKey("Value.Language")) {
				document.setValue(fieldName, retranslations.get("Value.Language"));
			}
		}
	}
	
	private void setGender(Document document, Map<String, Value> data) {
		// A row without a Gender column leaves Gender as it is; unknown salutations set Gender to
		// null.
		Value gender = data.get("Gender");
		if (gender != null) {
			// The lookup is case-sensitive: "Herr" gives Male and "Frau" gives Female, while
			// "herr" gives null.
			document.setValue("Gender", genderMapping.get(gender.stringValue()));
		}
	}
	
	private void setCustomer(Document document, Map<String, Value> data) {
		Value coNo = data.get("CoNo"); // CustomerNumber
		if (!J.isNull(coNo)) {
			DocumentLink link = coNoCache.get(coNo);
			if (link == null) {
				Query q = Query.create("Customer");
				q.add("CoNo", "=", coNo);
				CollectionDocument customers = application.perform(q);
				// Follows the same caching rule as addresses: only a single matching customer is
				// stored.
				if (customers.getDocumentCount() == 1) {
					link = customers.getDocumentLink(0);
					coNoCache.put(coNo, link);
				}
			}
			document.set("Customer", link);
		}
	}

}
