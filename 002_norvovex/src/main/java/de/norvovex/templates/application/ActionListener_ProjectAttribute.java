package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Action event listener for the document template "ProjectAttribute".
 */
public class ActionListener_ProjectAttribute extends DefaultTemplateActionListener {
	
	/**
	 * Constructor.
	 */
	public ActionListener_ProjectAttribute () {
		super ();
	
	}

	
	/**
	 * Action performed event handler. Called by the application
	 * on any event on the document or view.
	 * 
	 * @param ev Event.
	 */
	@Override
	public void actionPerformed (ActionEvent ev) throws Exception {
		super.actionPerformed (ev);
	}
	 
	/**
	 * "After update" action. Called after a document did update.
	 * Copies the attribute values to all projects referencing this document.
	 * 
	 * @param ev Event.
	 * @param doc Document.
	 */	
	public void afterUpdate(ActionEvent ev, Document doc) throws Exception {
		Application app = doc.getApplication();
		DocumentTemplate t = app.getTemplate("Project");
		// The Project template may lack a "ProjectAttribute" field; then no project can reference
		// this document and the copy is skipped.
		if (t.hasValue("ProjectAttribute")) {
			Query query = new Query();
			query.setDocumentType("Project");
			// Access control is off so every referencing project is found and updated, not only
			// those the current user may see.
			query.setAccessControl(false);
			// Projects are matched by a link to this document, so only direct references are
			// updated.
			query.add(Query.exp("ProjectAttribute", "=", new Value(doc.createDocumentLink())));
			CollectionDocument ds = app.performQuery(query);
			for (int i = 0; i < ds.getDocumentCount(); ++i){
				// Actions are switched off around each save so saving a project does not fire its
				// own listeners; they are switched back on after every project.
				app.getDatastore("Default").activateActions(false);
				try {
				Document d = ds.getDocument(i);
				// These four fields are copied verbatim; a field added to the attribute template
				// is not propagated unless listed here.
				d.setValue("EarningsAccount", doc.getValue("EarningsAccount"));
				d.setValue("TypeCommision", doc.getValue("TypeCommision"));
				d.setValue("Category2", doc.getValue("Category2"));
				d.setValue("Type", doc.getValue("Type"));
				d.save(true, false);
				} finally {
					app.getDatastore("Default").activateActions(true);
				}
			}
		}
		
		
		
	}
	  
	/**
	 * "Before delete" action. Called before the document will be
	 * deleted.
	 * 
	 * @param ev Event.
	 * @param doc Document.
	 */	 
	public void beforeDelete(ActionEvent ev, Document doc) throws Exception {
		Application app = doc.getApplication();
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("Project");
		// Access control is off so references from projects the user cannot see still block the
		// delete.
		query.add(Query.exp("ProjectAttribute", "=", new Value(doc.createDocumentLink())));
		CollectionDocument ds = app.performQuery(query);
		// Throwing here aborts the delete; a single referencing project is enough.
		if (ds.getDocumentCount() > 0)
			throw new ApplicationException(new LocalizedString ("Error", "This document is still referenced in a project and cannot be deleted"));	

	}
	
	/**
	 * Internal method that sets the error messages for fields of
	 * the document that are not valid, if any.
	 * 
	 * @param doc Document.
	 * @return False if a validity was set on the document; true otherwise.
	 */
	private boolean acceptChange (Document doc) {
		com.cyteto.v20.document.DocumentValidity validity = null;
		if (validity != null) {
			doc.setValidity (validity);
			return false;
		}
		return true;
	}
	  
	/**
	 * Method that automatically performs some validity
	 * checking/constraining.
	 * 
	 * Its use in an action listener method would be as follows:
	 * if (! validityChecking (ev, doc)) { return; }
	 * 
	 * @param ev Event
	 * @param doc Document to check.
	 * @return True, if the document check was successful and the document
	 * is valid; false otherwise.
	 */
	@Override
	public boolean validityChecking (ActionEvent ev, Document doc) {
		// Validator errors and any validity already on the document are merged, so both kinds of
		// problem reach the user.
		com.cyteto.v20.document.DocumentValidator dv = new DocumentValidator ();
		com.cyteto.v20.document.DocumentValidity validity = dv.validate (doc);
		 
		acceptChange (doc);
		  
		if (validity == null) {
			// no violation of constraints given
			validity = doc.getValidity ();
		} else {
			// The document's own validity is appended to the validator result rather than
			// replacing it.
			validity.add (doc.getValidity ());
		}

		// Any non-null validity, whatever its level, makes the check fail.
		if (validity != null) {
			// Set validity of document
			doc.setValidity (validity); 
			return false;
		}
		return true; // all is correct.  
	}
}
