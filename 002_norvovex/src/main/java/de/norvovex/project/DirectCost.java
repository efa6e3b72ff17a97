package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * For complex or flow-specific processing related to direct costs. 
 * Each instance of this class is bound to a specific user type document.
 */
public class DirectCost {
    
    protected Document directCost;

    /**
     * Constructor makes a DirectCost the current document
     * for data processing.
     * @param directCost the direct cost document
     */
    public DirectCost(Document directCost) {
        this.directCost = directCost;
    }
    
    /**
     * Returns the raw cost
     * @return raw cost document or null
     */
    public Document getCost() {
    
        Value link = directCost.getValue("Cost");
        if (link != null && !link.isNull()) {
            DocumentLink dl = link.documentLinkValue();
            Document document = null;
            Application app = directCost.getApplication();
            try {
                document = app.getDocument(dl);
            }
            catch (AccessException e) {
                app.handleException(e);
            }
            catch (DataNotFoundException nf) {
                app.handleException(nf);
            }
            return document;
        }
        else {
            return null;
        }
    }

    public double getAmountNetto()  {
        // Net amount from the Amount field; AmountTotal below holds the gross amount.
        return directCost.doubleValue("Amount");
    }
    
    public double getAmountBrutto() {
        return directCost.doubleValue("AmountTotal");
    }

    public boolean isCashUp() {
        boolean cashUp = false;
        Value cashUpSet = directCost.getValue("CashUp");
        // the field may be missing, treat that as not cashed up
        if (cashUpSet != null) {
            cashUp = cashUpSet.booleanValue();
        }
        return cashUp;
    }

    /**
     * Whether the employee of the direct cost is a freelancer or external.
     */
    static public boolean isExternalEffort(Document directCost) {
        // Throws on an empty Employee link, since the link is used without a check.
        boolean effortExternal = false;
        Application application = directCost.getApplication();
        Document employee = null;
        DocumentLink employeeLink = directCost.documentLinkValue("Employee");
        // Reads the employee with access control off, so the status check also works without
        // rights on employee data.
        employeeLink.setAccessControl(false);
        try {
            employee = application.getDocument(employeeLink);	
            if (employee != null) {
                if ( employee.stringValue("Status").equals("Freelancer") ||
                    employee.stringValue("Status").equals("External") ||
                    employee.stringValue("Status").equals("AbstractExternal") ) {
                    effortExternal= true;
                }
            }
        }
        catch (AccessException ex) {
            application.handleException(ex);
        }
        catch (DataNotFoundException ex) {
            application.handleException(ex);
        }
        return effortExternal;
    }
    
    /**
     * Sums Amount over the project's actual direct costs; entries with an empty amount are skipped
     * and no entries give 0.
     */
    static public double getDirectCosts(Document project) {
        double costs = 0;
        // Actual Direct Costs
        Project projectUtil = new Project(project);
        CollectionDocument directCosts = projectUtil.getActualOfType(true, true, 
        "DirectCost", new Vector(), new Vector());
        for (int i=0; i<directCosts.getDocumentCount(); i++) {
            Document directCost = directCosts.getDocument(i);
            if (!directCost.getValue("Amount").isNull()) {
                costs = costs + directCost.doubleValue("Amount");
            }
        }
        return costs;
    }
    
    
}
