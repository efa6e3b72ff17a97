/*
 * Mirrors each stored vote result into a collection on its ControllingSheet document and rejects
 * duplicate FPA results. After insert the document is added to the collection named by its Type
 * value, after delete it is removed, and each time the sheet is saved. Validation queries the
 * datastore for another vote result with the same sheet, employee and type.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;

import java.awt.event.ActionEvent;

public class BackendListener_VoteResult extends DefaultTemplateActionListener {

	public void actionPerformed (ActionEvent event) throws Exception {
		super.actionPerformed (event);
	}	
	
	public void afterCreate(ActionEvent event, Document doc) throws Exception {
	}
	
	public void beforeInsert(ActionEvent event, Document doc) throws Exception {
	}
	
	public void beforeUpdate(ActionEvent event, Document doc) throws Exception {
	}
	
	/**
	 * Add the voteResult to its sheet, as a collection
	 */
	public void afterInsert(ActionEvent event, Document doc) throws Exception {
		Document parent = doc.followLink("ControllingSheet");
		Value value = new Value (doc);
		
		//which collection?
		String type = doc.stringValue("Type");
		// The Type string is used directly as the name of the sheet's collection; for example,
		// CommercialFPA selects parent.collectionValue("CommercialFPA").
		parent.collectionValue(type).add(value);
		
		parent.save(true, false);
	}	
	
	/**
	 * Remove the voteResult from its sheet, as a collection
	 */
	public void afterDelete(ActionEvent event, Document doc) throws Exception {
		Document parent = doc.followLink("ControllingSheet");
		Value value = new Value (doc);
		
		//which collection?
		String type = doc.stringValue("Type");
		parent.collectionValue(type).remove(value);
		
		parent.save(true, false);
	}
	

	/**
	 * For FPA types, only one vote result per sheet, employee and type is allowed.
	 */
	public boolean validityChecking (ActionEvent event, Document doc) {
		Application app = doc.getApplication();
		
		// The inherited checks run first and their result is kept, so a failure there still
		// returns false even when no duplicate is found.
		boolean success = super.validityChecking (event, doc);
		
		String type = doc.stringValue("Type");		
		if (type != null && (type.equals("CommercialFPA") || type.equals("TechnicalFPA"))) {
			
			Query query = Query.create(false, "VoteResult");
			// Excluding the document's own Id stops a stored result from counting itself as a
			// duplicate when it is updated.
			query.add (Query.exp("Id", "!=", doc.getValue("Id")));
			query.add (Query.exp("ControllingSheet", "=", doc.getValue("ControllingSheet")));
			query.add (Query.exp("Employee", "=", doc.getValue("Employee")));
			query.add (Query.exp("Type", "=", doc.getValue("Type")));

			if (app.perform(query).getDocumentCount() > 0) {
				
				doc.getValidity(true)
					.invalidateDocument (
						(byte) 2,
						Loc.error ("Document with the same key is already stored in the datastore")
					);
				
				success = false;
			}
			
		}
		
		return success;
	}
}
