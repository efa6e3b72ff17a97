/*
 * Routes document events by action command: ValidityChecking runs valid, AcceptChange runs
 * acceptChange, and AfterInsert refreshes the mail merge view. AfterCreate, BeforeDelete and
 * unknown commands do nothing. valid merges the validator's result with the validity the document
 * holds after acceptChange has run.
 */
package de.norvovex.templates.settings;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.modules.mailmerge.MailMerge_View;

import java.awt.event.ActionEvent;

public class ActionListener_MailMergeConfig implements ExtendedActionListener {
	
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
			Application app = doc.getApplication();
			// The view must already be stored in application data under this key; if it is absent,
			// the calls below throw a NullPointerException.
			MailMerge_View mailMergeView = (MailMerge_View)app.getData( "MailMergeConfigView" );
			mailMergeView.reloadMailMergeConfigs();
			mailMergeView.redisplay();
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
		// Add a validity coming from acceptChange()
		if( validity == null )
			validity = doc.getValidity();
		else
			validity.add( doc.getValidity() );

		// Any non-null merged validity, whatever its level, is stored and makes the result false.
		if( validity != null ) {
			doc.setValidity( validity );
			valid = false;
		}
		return valid;		
	}
	
	protected boolean acceptChange( Document doc ) {
		boolean permitted = true;
		DocumentValidity validity = null;
		
		// validity is never assigned, so this branch is skipped and the method returns true
		// without touching the document.
		if( validity != null ) {
			doc.setValidity( validity );
			permitted = false;
		}

		return permitted;
	}	
}
