/*
 * Before a project-wise external price is inserted or updated, derives its rights from the linked
 * Project and then passes the document's HourlyPrice field to
 * ExternalJobPricing.convertChangedPrice.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.document.Document;

import de.norvovex.project.ProjectwiseOccupation;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectwiseExternalPrice extends DefaultActionListener {
    
    
    public ActionListener_ProjectwiseExternalPrice() {}


    public void beforeInsert(ActionEvent e, Document doc) {
        
        inheritRights(doc);
        ExternalJobPricing.convertChangedPrice(doc, "HourlyPrice");
    }

    public void beforeUpdate(ActionEvent e, Document doc) {
        
        inheritRights(doc);
        ExternalJobPricing.convertChangedPrice(doc, "HourlyPrice");
    }
    
    private void inheritRights(Document doc) {
        
        // Without a Project link no rights are derived, and any exception while deriving them is
        // logged so that the save continues.
        if (doc.getValue("Project").documentLinkValue() != null) {
            
            try {
                new ProjectwiseOccupation(doc).createRights(false);
            }
            catch (Exception ex) {
                
                doc.getApplication().log(ex);
            }           
        }
    }
}
