package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Action listener for a document of type ProjectHistoryEntry.
 */
public class ActionListener_ProjectHistoryEntry implements ExtendedActionListener {

	/**
	 * Constructor.
	 */
	public ActionListener_ProjectHistoryEntry() {
		
	}
	
	/**
	 * Action performed. 
	 * 
	 * @param e Action event.
	 */
	@Override
	public void actionPerformed (ActionEvent e) throws Exception {
		 // The event source must be a Document; another source raises a ClassCastException.
		 Document doc = (Document)e.getSource();
		 Application app = doc.getApplication();
		 
		 if (e.getActionCommand().equals("AfterCreate")) {
			
		 } else
		 if (e.getActionCommand().equals("ValidityChecking")) {
			 // valid has already stored any validity on the document before this return.
			 if (! valid(doc)) return;
		 } else
		 if (e.getActionCommand().equals("AcceptChange")) {
			 acceptChange (doc);
		 } else
		 if (e.getActionCommand().equals("AfterInsert")) {
		 } else
		 if (e.getActionCommand().equals("BeforeDelete")) {
		}
	}
	
	/**
	 * Validates the document and sets its validity.
	 * 
	 * @param d Document.
	 * @return True if the document is valid; false otherwise.
	 */
	protected boolean valid(Document d) {
		Application app = d.getApplication();
     	Projectile projectile = app.getComponentOfType(Projectile.class);
     	
		DocumentValidator dv = new DocumentValidator();
		// A null result from the validator means no constraint is violated.
		DocumentValidity v = dv.validate(d);
		acceptChange (d);

		if (v == null) {
			// no violation of constraints given
			v = d.getValidity();
		} else {
			v.add(d.getValidity());
		}

		// Any validity left after merging, from the validator or already on the document, fails
		// the check.
		if (v != null) {
			// Set validity of document
			d.setValidity (v); 
			return false;
		}
		return true;
	}
	
	protected boolean acceptChange (Document d) {
		com.cyteto.v20.document.DocumentValidity validity = null;
		if (validity != null) {
			d.setValidity (validity);
			return false;
		}
		return true;
	}
}
