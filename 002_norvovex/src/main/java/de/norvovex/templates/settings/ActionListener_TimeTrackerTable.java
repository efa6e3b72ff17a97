/*
 * On ValidityChecking, runs the DocumentValidator and stores its result on the document only when
 * the level is non-zero. A null result is replaced by a level-0 validity with an empty message,
 * which fails that test, so nothing is stored in that case.
 */
package de.norvovex.templates.settings;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_TimeTrackerTable implements ExtendedActionListener {
	
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {

		if( e.getActionCommand().equals( "ValidityChecking" ) ) {
			// no observers to call.
			Document doc = (Document)e.getSource();
			doc.getApplication();
			
			DocumentValidator validator = new DocumentValidator();
			DocumentValidity validity = validator.validate( doc );// may be null
			if( validity == null )
				validity = new DocumentValidity( doc, (byte) 0, "" );
			
			if( validity != null && validity.getValidity() != 0 )
				doc.setValidity( validity );

		}
	}
}
