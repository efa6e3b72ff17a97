/*
 * Handles ValueAddedTax records. New records get the current date and "Full" as the default tax
 * kind. Validity checking rejects a record when another ValueAddedTax already covers one of its
 * receipt types. After an insert, the shared TaxManager reloads; other commands do nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.TaxManager;

import java.awt.event.ActionEvent;
import java.util.List;

public class ActionListener_ValueAddedTax implements ExtendedActionListener {
	
	public void actionPerformed(ActionEvent e) throws Exception {
		
		
		Document document = (Document) e.getSource();
		
		if (e.getActionCommand().equals("AfterCreate")) {
			Application app = document.getApplication();
			
			DateTime now = app.now();
			// The current time is stored with the date type, so only the date part is kept as the
			// record's date.
			document.setValue("Date", new Value(now, Value.TYPE_DATE));
			// Vorbelegung
			document.setValue("ValueAddedTax", new Value("Full"));
		} else {
			
			if (e.getActionCommand().equals("ValidityChecking")) {
				
				valid(document);
			} else {
				
				if (e.getActionCommand().equals("AcceptChange")) {
					acceptChange(document);
				} else {
					
					if (e.getActionCommand().equals("BeforeDelete")) {
					} else {
						if (e.getActionCommand().equals("AfterInsert")) {
							
							// The TaxManager singleton is reloaded only after an insert, not after
							// updates or deletes handled here.
							TaxManager.getInstance().reload();
							
						}
					}
				}
			}
		}
		
		
	}
	
	protected boolean valid(Document document) {
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
		acceptChange(document);
		if (validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}
		
		// when a VAT is entered, we check if another VAT with one of the same
		// receipt types does exist yet
		if (document.hasValue("ReceiptTypes")
				&& ! document.getValue("ReceiptTypes").isNull()) {
			
			List<Value> receiptTypes = document.listValue("ReceiptTypes");
			
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("ValueAddedTax");
			// One expression is built per receipt type and they are OR-ed together, so sharing any
			// single type is enough to match; types A and B give "ReceiptTypes matches A or
			// ReceiptTypes matches B".
			QueryExpression[] expressions = new QueryExpression[receiptTypes.size()];
			int i = 0;
			for (Value receiptType : receiptTypes) {
				expressions[i++] = new QueryExpression("ReceiptTypes", (byte) 9, receiptType);
				
			}
			query.addQueryExpression(Query.or(expressions));
			
			Application app = document.getApplication();
			// The query runs with access control off, so records the current user cannot see still
			// count as clashes.
			CollectionDocument vats = app.perform(query);
			// remove yourself
			if(vats.getCollection().contains(new Value(new DocumentLink(document)))) {
				vats.removeDocument(document);
			}
			if(vats != null && vats.getDocumentCount() > 0) {
				if(validity == null) {
					validity = new DocumentValidity(document,(byte) 2,null);
				}
				else {
					validity.add(document.getValidity());
				}
				// The message is attached to the "ReceiptType" field with the same level used for
				// the other errors in this file.
				validity.invalidateField("ReceiptType",(byte) 2,"another vat with this receipt type already exists");
			}
		}
		
		if (validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
	
	protected boolean acceptChange(Document document) {
		DocumentValidity validity = null;
		if (validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
	
}
