/*
 * Validates how a project's share is split across cost centers. On ValidityChecking it merges the
 * generic validator's result with the document's own validity. It then adds this entry's
 * Percentage to the Percentages of the ProjectwiseCostCenter documents that a query returns for
 * the same Project, with a second condition on CostCenter, and flags Percentage when the total
 * goes past 100.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectwiseCostCenter implements ExtendedActionListener {
	
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		
		Document doc = (Document) actionEvent.getSource();
		doc.getApplication();
		
		// Only ValidityChecking is handled; every other command is ignored.
		if (actionEvent.getActionCommand().equals("ValidityChecking")) {
		
			valid(doc);
		}
	}
	
	
	protected boolean valid(Document pwCostCtrDoc) {
		
		Application app = pwCostCtrDoc.getApplication();
		Projectile poapp = app.getComponentOfType(Projectile.class);
		
		// Call Validity handler to find out the result of validation.
		DocumentValidator docVal = new DocumentValidator();
		DocumentValidity docValidity = docVal.validate(pwCostCtrDoc);
		
		if (docValidity == null)
			docValidity = pwCostCtrDoc.getValidity();
		else
			docValidity.add(pwCostCtrDoc.getValidity());

		// When nothing has been found so far, a validity with level 0 and an empty message is
		// created, so docValidity is not null from here on.
		if (docValidity == null)
			docValidity = new DocumentValidity(
			pwCostCtrDoc, (byte) 0, "");
		
		// Percentages of the cost centers of a project must not exceed 100%
		
		Query query = new Query();
        // The query ignores access control, so entries the current user cannot see still count
        // toward the total.
        query.setAccessControl(false);
	
        query.setDocumentType("ProjectwiseCostCenter");
        // Project is matched with operator code 0 and CostCenter with operator code 1, both
        // against this document's values.
        query.addQueryExpression(new QueryExpression("Project", (byte) 0, pwCostCtrDoc.getValue("Project")));
        query.addQueryExpression(new QueryExpression("CostCenter", (byte) 1, pwCostCtrDoc.getValue("CostCenter")));  
        CollectionDocument result = app.performQuery(query);

        double sumPercent = 0;
        
        // Null or empty percentages are skipped, so they add nothing to the sum.
        if (pwCostCtrDoc.getValue("Percentage") != null
            && !pwCostCtrDoc.getValue("Percentage").isNull()) 
            
			sumPercent += pwCostCtrDoc.doubleValue("Percentage");          
        
        for (int i = 0; i < result.getDocumentCount(); i++) {
            Document recipientDoc = result.getDocument(i);
			
    	    if (recipientDoc.getValue("Percentage") != null
                && !recipientDoc.getValue("Percentage").isNull()) 
    		    
    			sumPercent += recipientDoc.doubleValue("Percentage");          
        }
		
		// Example: 40 here plus 35 and 30 from the query result gives 105, which is over 100 and
		// marks Percentage; a total of exactly 100 passes.
		if (sumPercent > 100.0) {
		    
			if (docValidity == null)
                docValidity = new DocumentValidity(
				pwCostCtrDoc, (byte) 2, null);    
            
			docValidity.invalidateField("Percentage", (byte) 2,
			    app.getCaption("Error", "The sum of percentages for the costcenters for this project may not exceed 100%"));
		}
		
		if (docValidity != null) {
		
			pwCostCtrDoc.setValidity(docValidity);
			return false;
		}
		
		return true;
	}
}
