/*
 * Dispatches department events by action command. AfterCreate sets Record to the string "States",
 * ValidityChecking runs valid and AcceptChange calls acceptChange. Other commands, including
 * AfterInsert and BeforeDelete, do nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_Department implements ExtendedActionListener {

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		Document doc=(Document)e.getSource();

		if (e.getActionCommand().equals("AfterCreate")) {
			doc.setValue("Record",new Value("States",Value.TYPE_STRING));
		} else if(e.getActionCommand().equals("ValidityChecking")) {
			
	    		// The boolean from valid is dropped; any findings reach the caller only through
	    		// the validity valid stores on the document.
	    		valid(doc);
	    	
	    } else if(e.getActionCommand().equals("AcceptChange")) {
	    	        acceptChange(doc);
	        
	    } else if (e.getActionCommand().equals("AfterInsert")) {
	    	
		} else if(e.getActionCommand().equals("BeforeDelete")){
			
		}		
	}
	
	/**
	 * Any validity from the validator, or one already on the document, is stored back and makes
	 * this return false.
	 */
	protected boolean valid(Document doc) {
    	DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(doc);
		acceptChange(doc);
		if(validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		
		
		if(validity != null) {
			doc.setValidity(validity);
			return false;
		} else {
			return true;
		}
    	
    }

    protected boolean acceptChange(Document doc) {
        
        DocumentValidity validity = null;
        		
        if(validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }    
    }

}
