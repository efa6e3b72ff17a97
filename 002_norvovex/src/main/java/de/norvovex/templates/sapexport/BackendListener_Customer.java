package de.norvovex.templates.sapexport;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class BackendListener_Customer extends DefaultTemplateActionListener {
	
	/* *****************************************************************************************************************
	 * 
	 * Whenever an action is performed on a document, this method is being called with the
	 * corresponding action event. The event is passed on to the super class.
	 * 
	 * *****************************************************************************************************************/
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		super.actionPerformed( e );
	}

	/* *****************************************************************************************************************
	 * 
	 * Validity checking -
	 * 
	 * Validates the document and combines the result with the validity
	 * currently stored in the document.
	 * 
	 * @param	event				Triggered event
	 * @param	doc					Affected document
	 * @return						True if the document is fully valid (also stored as a part of the document),
	 * 								false otherwise.
	 * 
	 * *****************************************************************************************************************/
	@Override
	public boolean validityChecking( ActionEvent event, Document doc ) {
		// Returns false as soon as any validity, from the validator or already on the document,
		// exists.
		boolean valid = true;

		DocumentValidator validator = new DocumentValidator();

		DocumentValidity validity = validator.validate( doc );// may be null

		// The stored validity is cleared before it is merged, so a validity left over from an
		// earlier check is not kept on the document.
		doc.setValidity( null );

		// Whichever of the two validities is non-null survives; if both are null the document
		// counts as valid.
		if( validity == null )
			validity = doc.getValidity();
		else
			validity.add( doc.getValidity() );

		// Any non-null validity marks the document invalid, whatever its level.
		if( validity != null ) {
			doc.setValidity( validity );
			valid = false;
		}
		
		return valid;
	}

}
