/*
 * Handles only the ValidityChecking command. The generic DocumentValidator runs first, and any
 * result with a non-zero validity is stored on the document. Only when that check passes is an
 * AutoNumber built from the document, which serves as the format check; a FormatException becomes
 * a validity of level 2 carrying the exception's message.
 */
package de.norvovex.templates.settings;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.autonumber.AutoNumber;
import com.cyteto.v20.util.autonumber.FormatException;

import java.awt.event.ActionEvent;

public class ActionListener_AutoNumber implements ExtendedActionListener {
	
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {

		if( e.getActionCommand().equals( "ValidityChecking" ) ) {
			// no observers to call.
			Document doc = (Document)e.getSource();
			doc.getApplication();
			
			DocumentValidator validator = new DocumentValidator();
			DocumentValidity validity = validator.validate( doc );// may be null
			if( validity != null && validity.getValidity() != 0 ) {
				doc.setValidity( validity );
			} 
			else
				try {
					// Validates the number format of the document
					new AutoNumber( doc );
					
				} 
				catch( FormatException ex ) {
					validity = new DocumentValidity( doc, (byte) 2, ex.getMessage() );
					doc.setValidity( validity );
				}
		}
	}
}
