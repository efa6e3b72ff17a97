/*
 * Fills in defaults for a new project template and validates it. actionPerformed dispatches on the
 * event's action command. AfterCreate presets the planned begin date, the project manager and the
 * currency, ValidityChecking runs valid, and AcceptChange runs acceptChange. valid merges the
 * generic validator's result with the document's own validity and adds a check that the planned
 * begin date does not come after the planned end date.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * <p>Controls creation and validation for the Project Template type.</p>
 * 
 * */

public class ActionListener_ProjectTemplate implements ExtendedActionListener {
    
    
    public ActionListener_ProjectTemplate() {
    }
    
    
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        
        // The event source is cast to Document, so this listener only works where the event's
        // source is a document.
        Document doc = (Document) actionEvent.getSource();
   
        if (actionEvent.getActionCommand().equals("AfterCreate")) {
            
            Application app = doc.getApplication();
            // The Projectile component supplies the current user and the configured default
            // currency.
            Projectile platform = app.getComponentOfType(Projectile.class);
            DateTime nowDate = app.now();
    	    // The current time is stored as a date-typed value, which gives the planned begin date
    	    // its default.
    	    doc.setValue("ProjectBeginDatePlanning", new Value(nowDate, Value.TYPE_DATE));
            
            // $Projectmanager
            Document userDoc = platform.getUser();
            
            // With no user document, Projectmanager is left as it is.
            if (userDoc != null) {
                
                doc.setValue("Projectmanager", new DocumentLink(userDoc));
            }
            
            // $Currency
            
            if (doc.hasValue("Currency")) {
                
                // The currency default is applied only when the template has a Currency field and
                // the configuration names a currency.
                ConfigDocument confDoc = platform.getConfig();
                DocumentLink currLink = confDoc.getCurrency();
            
                if (currLink != null) {
                
                    doc.setValue("Currency", currLink);
                }
            }
        }
        else if (actionEvent.getActionCommand().equals("ValidityChecking")) {
                
            valid(doc);
        }
        else if (actionEvent.getActionCommand().equals("AcceptChange")) {
                
        	acceptChange(doc);
        }
        else if (actionEvent.getActionCommand().equals("AfterInsert")
            || actionEvent.getActionCommand().equals("BeforeDelete")) {
        }
    }
    
    
    protected boolean valid(Document projTempDoc) {
        
        DocumentValidator docVal = new DocumentValidator();
        DocumentValidity docValidity = docVal.validate(projTempDoc);
        
        acceptChange(projTempDoc);
        
        // A null result from the validator means it found nothing, so the document's own validity
        // is used; otherwise the two are merged.
        if (docValidity == null)
            docValidity = projTempDoc.getValidity();
        else
            docValidity.add(projTempDoc.getValidity());
            
            
        // Compare begin and end date of the project
        DateTime beginDate = new DateTime(
            projTempDoc.getValue("ProjectBeginDatePlanning").dateValue());
            
        DateTime endDate = new DateTime(
            projTempDoc.getValue("ProjectEndDatePlanning").dateValue());
        
        // The date order is checked only while no other problem is known. For example, a begin one
        // week after the end gives a positive compare, and ProjectEndDatePlanning is marked with
        // the wrong-order message.
        if (beginDate.compare(endDate) > 0 && docValidity == null) {
    
            docValidity = new DocumentValidity(projTempDoc, (byte) 2, null);
            docValidity.invalidateField("ProjectEndDatePlanning", (byte) 2,
                "Dates of begin and end of project in wrong order");
        }

        // Any collected problem is stored on the document and makes valid return false; true means
        // no problem was recorded.
        if (docValidity != null) {
            
            projTempDoc.setValidity(docValidity);
            return false;
        }
        else {
            return true;
        }
    }

    protected boolean acceptChange(Document projTempDoc) {
        
        DocumentValidity docValidity = null;
        
        if (docValidity != null) {
            
            projTempDoc.setValidity(docValidity);
            return false;
        }
        else {
            return true;
        }
    }

}
