/*
 * On ValidityChecking, validates a time tracker configuration. The DocumentValidator result is
 * adjusted for the configuration named Default, and an extra rule requires JobTimesOverlap when
 * ShiftPeriods is on. The resulting validity is written to the document only when its level is
 * non-zero.
 */
package de.norvovex.templates.settings;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_TimeTrackerConfig implements ExtendedActionListener {
	
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		if( e.getActionCommand().equals( "ValidityChecking" ) ) {
			// no observers to call.
			Document doc = (Document)e.getSource();
			doc.getApplication();
			
			boolean ignoreRoleEmpty = false;
			// The null check guards stringValue; for the Default configuration, a validator
			// finding on Role is tolerated.
			if( ! doc.getValue( "Name" ).isNull() )
				if( doc.stringValue( "Name" ).equals( "Default" ) )
					ignoreRoleEmpty = true;
			
			DocumentValidator validator = new DocumentValidator();
			DocumentValidity validity = validator.validate( doc );// may be null
			// A null result becomes a level-0 placeholder so the rule below can add to it. When
			// Role is flagged for Default, the whole validator result is dropped, not only the
			// Role entry.
			if( validity == null )
				validity = new DocumentValidity( doc, (byte) 0, "" );
			else if( ignoreRoleEmpty && validity.hasValidity( "Role" ) )
				validity = null;
			
			// Check if ShiftPeriods is set then JobTimesOverlap must be set too!
			if( doc.hasValue( "ShiftPeriods" ) ) 
				if( doc.booleanValue( "ShiftPeriods" ) ) {
					if( doc.hasValue( "JobTimesOverlap" ) ) 
						if( ! doc.booleanValue( "JobTimesOverlap" ) ) {
							byte validityType = 2;
							String message = "In case shift periods is set the flag for overlap must be set too. Otherwise periods might be overwritten and lost";
							if( validity == null )
								validity = new DocumentValidity( doc, validityType, null );
							else
								validity.add( doc.getValidity() );
							validity.invalidateField( "JobTimesOverlap", validityType, message );
						}
				}					
			
			if( validity != null && validity.getValidity() != 0 )
				doc.setValidity( validity );

		}
	}
	
}
