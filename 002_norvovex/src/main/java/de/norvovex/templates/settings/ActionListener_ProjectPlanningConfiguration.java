/*
 * Routes document events by action command; only ValidityChecking and AcceptChange do work, and
 * the other listed commands and unknown ones are ignored. valid runs the DocumentValidator, merges
 * its result with the validity already on the document, stores the merged result and returns false
 * when it is non-null.
 */
package de.norvovex.templates.settings;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectPlanningConfiguration implements ExtendedActionListener {
	
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		Document doc = (Document)e.getSource();
		if( e.getActionCommand().equals( "AfterCreate" ) ) {
			// Nothing to do
		}
		else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
			valid( doc );
		}
		else if( e.getActionCommand().equals( "AcceptChange" ) ) {
			acceptChange( doc );
		}
		else if( e.getActionCommand().equals( "AfterInsert" ) ) {
			// Nothing to do
		}
		else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
			// Nothing to do.
		}		
	}
	
	protected boolean valid( Document doc ) {
		boolean valid = true;
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( doc );// may be null
		// Invoke permit change
		acceptChange( doc );
		if( validity == null )
			validity = doc.getValidity();
		else
			validity.add( doc.getValidity() );

		if( validity != null ) {
			doc.setValidity( validity );
			valid = false;
		}
		return valid;		
	}
	
	/**
	 * Always permits the change, so the acceptChange call in valid leaves the document's validity
	 * as it was.
	 */
	protected boolean acceptChange( Document doc ) {
		return true;
	}
}
