/*
 * Turns one parsed import row into Address documents, giving each matched document and each newly
 * created one for a missing identifier the same values. Values are copied through the importer's
 * Address mapping. The Country text is then retranslated, and a Customer link is resolved from the
 * row's CoNo. Customer lookups are cached for the life of this converter, so rows sharing a CoNo
 * query the datastore once.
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

public class UpdateAddressConverter extends Converter {
	
	/**
	 * Maps a CoNo value to the Customer link found for it; only unique hits are stored.
	 */
	private Map<Value,DocumentLink> coNoCache = new HashMap<>();

	public UpdateAddressConverter(Importer importer) {
		super(importer);
	}
	
	@Override
	protected CollectionDocument createDocuments(Map<String, Value> data, List<Document> matchedDocuments, Set<SimpleCompoundComparable> missing, Document settings) {
		CollectionDocument result = new CollectionDocument(application);
		for (Document document : matchedDocuments) {
			setCommonValues(data, document);
			result.addDocument(document);
		}
		for (SimpleCompoundComparable identifier : missing) {
			Document document = this.createDocument(identifier);
			setCommonValues(data, document);
			result.addDocument(document);
		}
		return result;
	}

	private void setCommonValues(Map<String, Value> data, Document document) {
		fillDocument(document, data, importer.getMapping("Address"));
		// Must run after fillDocument, because setCountry reads Country back from the document
		// rather than from the row.
		setCountry(document, data);
		setCustomer(document, data);
	}
	
	private void setCountry(Document document, Map<String, Value> data) {
		Value countryOrig = document.getValue("Country");
		if (!J.isNull(countryOrig)) {
			// Only a result holding the Value.Country key replaces the field; otherwise the text
			// copied from the row stays.
			Map<String,String> retranslations = Captions.getInstance().retranslate("German", countryOrig.stringValue());
			if (retranslations != null && retranslations.containsKey("Value.Country")) {
				document.setValue("Country", retranslations.get("Value.Country"));
			}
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
				// Zero or several matching customers are not cached, so the query repeats for that
				// CoNo on later rows and the field is set with a null link.
				if (customers.getDocumentCount() == 1) {
					link = customers.getDocumentLink(0);
					coNoCache.put(coNo, link);
				}
			}
			document.set("Customer", link);
		}
	}

}
