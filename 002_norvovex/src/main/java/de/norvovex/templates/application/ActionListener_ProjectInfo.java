/*
 * Keeps the ProjectInfo collection of a linked project in step with info documents: after insert
 * it appends a link to the new document, after delete it removes that link, and on validity
 * checking it runs the validator. Both project updates load the project with access control off
 * and then save it; a missing access right is skipped silently, while datastore errors go to the
 * application's exception handler. Other action commands have no effect.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.awt.event.ActionEvent;

/**
 * Action listener for a custom document "ProjectInfo".
 */
public class ActionListener_ProjectInfo implements ExtendedActionListener {

	/**
	 * Constructor.
	 */
	public ActionListener_ProjectInfo() {
		
	}
	
	/**
	 * Action performed.
	 */
	@Override
	public void actionPerformed (ActionEvent e) throws Exception {
		 Document doc = (Document)e.getSource();
		 if (e.getActionCommand().equals("AfterInsert")) {
			 // insert information into document Project
			 Application app = doc.getApplication();
			 // This guard covers the whole try block, so without a linked project nothing is
			 // loaded, changed or saved.
			 if (doc.getValue("Project").documentLinkValue() != null)
			 try {
				 DocumentLink dl = doc.getValue("Project").documentLinkValue();
				 dl.setAccessControl (false);
				 Document projectDocument = app.getDocument (dl, true);
				 
				 ValueList vl = projectDocument.getValue("ProjectInfo").collectionValue();
				 vl.add(new Value(new DocumentLink(doc)), (byte)1);
				 projectDocument.save(true);
			 } catch (DatastoreException ex) {
				 app.handleException(ex);
			 } catch (AccessException ex) {
				 // no access right to the project document; ignored
			 }
		 } else
		 if (e.getActionCommand().equals("ValidityChecking")) {
			 if (! valid(doc)) return;
		 } else
		 if (e.getActionCommand().equals("AfterDelete")) {
			 // remove the link to this document from the referenced project
			 Application app = doc.getApplication();
			 
			 try {
				 DocumentLink dl = doc.getValue("Project").documentLinkValue();
				 if (dl != null) {
					 dl.setAccessControl (false);
					 Document projectDocument = app.getDocument (dl, true);
					 
					 ValueList vl = projectDocument.getValue("ProjectInfo").collectionValue();
					 // A result of -1 means the link is not in the list; the project is then left
					 // unchanged and is not saved.
					 int index = vl.find(new Value(new DocumentLink(doc)));
					 if (index != -1) {
						 vl.remove(index);
						 projectDocument.save(true);
					 }
				 }
			 } catch (DatastoreException ex) {
				 app.handleException(ex);
			 } catch (AccessException ex) {
				 // no access right to the project document; ignored
			 }
		}
	}
	
	/**
	 * Combines the validator's findings with any validity already on the document; it stores the
	 * result and returns false whenever either is non-null, and returns true only when both are
	 * null.
	 */
	protected boolean valid (Document doc) {
		com.cyteto.v20.document.DocumentValidator dv = new com.cyteto.v20.document.DocumentValidator ();
		com.cyteto.v20.document.DocumentValidity validity = dv.validate (doc);

		 if (validity == null) {
			// no violation of constraints given
			validity = doc.getValidity ();
		 } else {
			validity.add (doc.getValidity ());
		 }

		

		 if (validity != null) {
			 // Set validity of document
			 doc.setValidity (validity); 
			 return false;
		 }

		 return true;
	}

}
