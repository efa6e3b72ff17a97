/*
 * Handles events for the GroupOfWares document type and passes each action to the framework's
 * default template listener. Its validity check joins the DocumentValidator result with the
 * document's current validity and reports failure whenever either one exists.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_GroupOfWares extends DefaultTemplateActionListener {

	/**
	 * Constructor.
	 *
	 */
	public ActionListener_GroupOfWares() {
		super();
	}

        public void actionPerformed(ActionEvent e) throws Exception {
            super.actionPerformed(e);
        }        

	/**
	 * The local validity is null, so this returns true and leaves the document's validity
	 * untouched.
	 */
	private boolean acceptChange(Document doc) {
		DocumentValidity validity = null;

		if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
	}

	/**
	 * If the validator finds nothing, the document's current validity is used; otherwise that
	 * validity is added to the validator's result. A non-null outcome is stored on the document
	 * and returns false.
	 */
	public boolean validityChecking(ActionEvent e, Document doc) {
        DocumentValidator documentValidator = new DocumentValidator();
        DocumentValidity validity = documentValidator.validate(doc);
        // the next call allows the acceptChange method to remove invalidation
        acceptChange(doc);
        if (validity == null) {
            validity = doc.getValidity();
        } else {
            validity.add(doc.getValidity());                
        }

        if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
	}

	}
