package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;

/**
 * Implementation of the document type costs.
 */
public class Cost {

    protected Application application;

    protected Document costDocument;

    /**
     * Constructs the cost wrapper from the costs document.
     */
    public Cost (Document costDocument) {

        // Keeps the wrapped document so the subcost walk starts from it; the application is taken
        // from it once for later lookups.
        this.costDocument = costDocument;
        this.application = costDocument.getApplication();
    }

    /**
     * Returns a list of subcosts.
     * @param deep Load the subcosts of the subcosts as well
     */
    public ValueList getSubcosts (boolean includeThis, boolean deep) {
        // Subcosts are collected in visit order: this cost first if requested, then each direct
        // subcost followed by its own subcosts when deep is true.
        ValueList result = new ValueListImpl (application);
        if (includeThis) {
            result.add (new Value (new DocumentLink (costDocument)),
                    (byte) 1);
        }
        getSubcosts (costDocument, result, deep);
        return result;
    }

    private void getSubcosts (Document costDocument, ValueList result, 
            boolean deep) {

        ValueList subcosts = costDocument.getValue ("Subcosts").
                collectionValue();
        for (int i = 0; subcosts != null && i < subcosts.size(); i++) {
            DocumentLink link = subcosts.get(i).documentLinkValue ();
            // Access control is switched off on each subcost link, so the link is added and loaded
            // even for subcosts the user cannot open.
            link.setAccessControl (false);
            result.add (new Value (link), (byte) 1);
            // Recursion has no visited set, so a subcost chain that loops back on itself would not
            // end.
            if (deep) {
                try {
                    Document subcost = application.getDocument (link);
                    getSubcosts (subcost, result, deep);
                } catch (AccessException ex) {
                    // No access to the sub cost: skip it
                } catch (DatastoreException ex) {
                    // A failed load of one subcost is reported and the walk goes on with the next
                    // sibling; its subtree is left out.
                    application.handle (ex);
                }
            }
        }
    }

    /**
     * Returns the topmost cost center for the cost center identified by the
     * link costLink. If costLink does not denote a cost center document,
     * null is returned.
     * The top most cost center is the highest accessible cost center,
     * if useAccessControl is true.
     */
    public static Document getTopCost (Application application, DocumentLink costLink,
            boolean useAccessControl) {

        Document parentCost = null;
        if (costLink != null) {
            Document cost = null;
            // The flag changes the passed link itself, so the caller's link keeps this access
            // setting afterwards.
            costLink.setAccessControl (useAccessControl);
            try {
                cost = application.getDocument (costLink);
            } catch (AccessException ex) {                
                application.handleException (ex);
            } catch (DataNotFoundException ex) {
                application.handleException (ex);
            }
            if (cost != null) {
                // A cost that cannot be loaded yields null rather than a top cost; load errors are
                // reported, not thrown.
                parentCost = getTopCost (cost, useAccessControl);
            }
        }
        return parentCost;
    }

    /**
     * Returns the parent of the cost center document cost. If no parent
     * cost center is assigned, null is returned. If the calling
     * user has no right on the parent cost center document, null is
     * returned as well.
     * @param useAccessControl True if access control should be applied
     */
    public static Document getParent (Document cost, boolean useAccessControl) {
        Document parentCost = null;
        // A missing field and an empty ParentCost value both mean no parent.
        if (cost != null && cost.hasValue ("ParentCost") &&
                !cost.getValue ("ParentCost").isNull()) {

            Application application = cost.getApplication();
            DocumentLink parentLink =
                    cost.documentLinkValue ("ParentCost");
            parentLink.setAccessControl (useAccessControl);
            try {
                // With access control on, an unreadable parent counts as no parent, so the walk
                // stops below it.
                parentCost = application.getDocument (parentLink);
            } catch (AccessException ex) {
                application.handleException (ex);
            } catch (DataNotFoundException ex) {
                application.handleException (ex);
            }
        }

        return parentCost;
    }

    /**
     * Returns the topmost cost object available to the calling user.
     */
    public static Document getTopCost (Document cost, boolean useAccessControl) {
        Document topCost = null;
        if (cost != null) {
            Document parentCost = cost;
            // Each step loads the parent twice, once to test and once to move on; a ParentCost
            // cycle would loop without end.
            while (getParent (parentCost, useAccessControl) != null) {
                parentCost = getParent (parentCost, useAccessControl);
            }
            // A cost without a parent is its own top cost.
            topCost = parentCost;
        }
        return topCost;
    }


    /**
     * If the document has an attribute Cost whose cost has Accounts, this
     * method loads the cost's accounts (or all accounts, if the cost has
     * none) into the session collection "Accounts_Of_<CostName>" and
     * sets it as the "Collection" property of the document's attribute
     * "CounterAccount".
     */
    public static void loadAccounts (Document document, View view) {
        if (document == null)
            return;
        Application application = document.getApplication();
        if (document.hasValue ("Cost") && !document.getValue("Cost").isNull ()) {
            DocumentLink costLink = document.documentLinkValue ("Cost");
            Document cost = null;
            try {
                // The cost is read without access control, so the counter accounts are offered
                // even when the user cannot open the cost.
                costLink.setAccessControl (false);
                cost = application.getDocument (costLink);
            } catch (AccessException ex) {
                // No access to the cost: the accounts are left untouched
            }
            catch (DatastoreException ex) {
                application.log (ex);
            }
            if (cost != null && document.hasValue ("CounterAccount") && cost.hasValue ("Accounts")) {
                ValueList accounts = cost.collectionValue ("Accounts");
                // An empty Accounts list means every account; a missing Accounts field leaves the
                // document unchanged.
                if (accounts.size() < 1) {
                    Query query = new Query ();
                    query.setDocumentType ("Account");                  // Get all accounts
                    accounts = application.performQuery (query).getCollection ();
                }

                // The collection name comes from the cost's Cost field, so costs with the same
                // value share one session collection and overwrite each other.
                String collectionName = "Accounts_Of_" + cost.stringValue ("Cost");

                // The property is set before the collection is registered; both are in place
                // before the view redisplays.
                document.setProperty ("CounterAccount", "Collection", new Value (collectionName));

                application.getCollectionManager ().setCollection (collectionName, accounts);
                if (view != null) {
                    view.redisplay (); // There are no collection change events
                }
            }
        }
    }
}
