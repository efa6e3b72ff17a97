package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Action event listener for the document template "ProjectIdea".
 */
public class ActionListener_ProjectIdea extends DefaultActionListener {
	
	/**
	 * After create event. Called after a document was created.
	 * 
	 * @param doc Document.
	 */
	public void afterCreate(ActionEvent ev, Document doc)  throws Exception{
            Application app = doc.getApplication();
            Projectile projectile = app.getComponentOfType(Projectile.class);
            
            // project idea created is set to the current date and time and for the creator current user
            
            doc.setValue ("Creator", projectile.getUser().createDocumentLink());
            
            // The creation stamp keeps the time of day, not just the date.
            DateTime now = app.now();
    	    now.setMidnight(false);
    	    
    	    doc.setValue ("Created", now);
            
            // Priority is only defaulted when empty, so a value set before this event is kept.
            if (doc.getValue("Priority").isNull())
            	doc.setValue("Priority", "Priority:3");

	}
	
	/**
	 * Method that automatically performs some validity
	 * checking/constraining.
	 * 
	 * @param ev Event
	 * @param doc Document to check.
	 * @return True, if the document check was successful and the document
	 * is valid; false otherwise.
	 */
	@Override
	public boolean validityChecking (ActionEvent ev, Document doc) {		
            
		Application app = doc.getApplication();
		Projectile projectile = app.getComponentOfType(Projectile.class);
		com.cyteto.v20.document.DocumentValidator dv = new DocumentValidator ();
		com.cyteto.v20.document.DocumentValidity validity = dv.validate (doc);
		 
		// Clearing the old validity first keeps errors from an earlier check from piling up.
		doc.setValidity (null);
      
        if (validity == null) {
            // no violation of constraints given
                validity = doc.getValidity ();
            } else {
                validity.add (doc.getValidity ());
            }
        
        // Both planning dates are read unconditionally; an end earlier than the begin flags the
        // end field.
        com.cyteto.v20.util.DateTime begin = new com.cyteto.v20.util.DateTime(doc.getValue("ProjectBeginDatePlanning").dateValue());
		com.cyteto.v20.util.DateTime end   = new com.cyteto.v20.util.DateTime(doc.getValue("ProjectEndDatePlanning").dateValue());
		doc.getValue("Priority");
	   
    	if (begin.compare(end) > 0) {
    		if (validity == null)
    		validity = new com.cyteto.v20.document.DocumentValidity(doc, (byte)2, null);
    			else
    			validity.add(doc.getValidity());
    			 
    			validity.invalidateField("ProjectEndDatePlanning", (byte)2, app.getCaption
    				 ("Validity", "Dates of begin and end of project in wrong order"));
    		}
        
    	// An external idea needs a customer link; the error is attached to the Customer field.
    	if (doc.booleanValue("External") && doc.getValue("Customer").isNull()){
    		if (validity == null)
        		validity = new com.cyteto.v20.document.DocumentValidity(doc, (byte)2, null);
        			else
        			validity.add(doc.getValidity());
        			 
        			validity.invalidateField("Customer", (byte)2, app.getCaption
        				 ("Validity", "External projects must have a reference to a customer"));
    	}
       
		if (validity != null) {
		    // Set validity of document
		    doc.setValidity (validity); 
		    // A validity whose level is 0 is stored on the document but still counts as passing.
		    if (validity.getValidity() == 0)
		    	return true;
		    else
		        return false;
		}
		return true; // all is correct.  
	}
}
