package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

/**
 * Action event listener for the document template "ProjectDecisionBoard".
 */
public class ActionListener_ProjectDecisionBoard extends DefaultTemplateActionListener {
	
	/**
	 * Constructor.
	 */
	public ActionListener_ProjectDecisionBoard () {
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
	 * Called when the field "Project" changed its value.
	 * 
	 * @param ev Action event.
	 * @param doc Document.
	 */
	public void onChange_Project(ActionEvent ev, Document doc) throws Exception {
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
		// Validator errors are merged with the validity already held by the document.
		com.cyteto.v20.document.DocumentValidator dv = new DocumentValidator ();
		com.cyteto.v20.document.DocumentValidity validity = dv.validate (doc);
		 
		acceptChange (doc);
		  
		if (validity == null) {
			// no violation of constraints given
			validity = doc.getValidity ();
		} else {
			validity.add (doc.getValidity ());
		}

		// Any non-null validity, even a warning level, makes the check fail.
		if (validity != null) {
			// Set validity of document
			doc.setValidity (validity); 
			return false;
		}
		return true; // all is correct.  
	}
}
