/*
 * Handles the ValidityChecking and AcceptChange commands of a training document. valid() runs the
 * standard validator, merges in the document's existing validity and rejects a From date that lies
 * after To, storing any problem on the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

public class ActionListener_Training implements ExtendedActionListener {

	@Override
	public void actionPerformed( ActionEvent e ) 
			throws Exception {
		
		Document training = (Document)e.getSource();
		
		if( e.getActionCommand().equals("ValidityChecking")) {
			
			valid( training );
			
			
		} else if( e.getActionCommand().equals( "AcceptChange") ) {

			acceptChange( training );
			
			
		}
		
	}

	
	
	protected boolean valid( Document doc ){
		
		/**
		 * Validierung ausführen:
		 */
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity valid = validator.validate( doc );
		Application app = doc.getApplication();
		
		acceptChange(doc);
		
		if( valid == null ){
			valid = doc.getValidity();
		}else{
			valid.add(doc.getValidity());
		}
		
		/*
		 * Neue Variablen holen:
		 */
		DateTime begin = null;
		// From and To are optional, and the order check is skipped unless both are set.
		if( !doc.getValue("From").isNull() ) {
			begin = new DateTime( doc.get( "From" ).dateTimeValue() );
		}
		DateTime end = null;
		if( !doc.getValue("To").isNull() ) {
			end = new DateTime( doc.get( "To" ).dateTimeValue() );
		}
		
		/*
		 * Von und Bis Validieren
		 */
		if( begin != null && end  != null && begin.compare( end ) > 0 && valid == null ){
			// The message comes from the shared wrong-date-order phrase for a training. It is
			// attached to the field DriveEnd, and only when no earlier problem was found.
			String message = Phrase.wrongDateSpanOrder( BSM.name( "Training" ) ).toString( app );
			valid = new DocumentValidity( doc, (byte)2, null );
			valid.invalidateField( "DriveEnd", (byte)2, message );
		}
		
		
		if( valid != null ){
			doc.setValidity( valid );
			return false;
		}
		
		return true;
	}
	
	
	protected boolean acceptChange( Document doc ){
		
		// Die Valid-Daten/Features zurückgeben:
		DocumentValidity valid = null;
		
				
		// The local validity is always null, so this returns true without changing the document.
		if( valid != null ){
			doc.setValidity( valid );
			return false;
		}
		return true;
	}
	
}//class
