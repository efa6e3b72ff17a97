/*
 * Keeps a project's lists of order lines and confirmations in step with the orders and
 * confirmations that point to it. addOrderLines rebuilds both lists from queries over the
 * non-cancelled records linked to the project. addRemoveFromProject adds or removes a single
 * confirmation, or every line of an order, in the linked projects' lists. Both methods read and
 * write with access control off. Both switch the project datastore's actions off around each
 * project save and turn them back on afterwards.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.OrderStatus;

/**
 * Tools for orders and confirmations
 */
public class OrderUtils 
{

    /**
     * Add all non-cancelled order lines and confirmations that refer to this project to the project.
     * The project is only saved if order lines or confirmations were added.
     */
    public static void addOrderLines(Document project) 
    {
        // A null project is ignored. The changed flag records whether either list was replaced, so
        // the project is saved at most once.
        if (project == null) return;
        Application app = project.getApplication();
        boolean changed = false;
        
        // add order lines:
        if (project.hasValue("OrderLines")) 
        {
            // Each order line is joined to its order header so the header's status can be tested.
            // Lines of cancelled orders are left out, and only lines whose Project is this project
            // match.
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("OrderLine");
            query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );
            query.add( Query.exp( "OrderHeader.OrderStatus", "!=", new Value( OrderStatus.CANCELLED.toString() ) ) );
            query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
            
            ValueList lines = new ValueListImpl(app);

            CollectionDocument orderLines = app.performQuery( query );
            // The whole OrderLines list is replaced by the query result rather than merged. When
            // no line matches, the existing list is kept and nothing is marked changed.
            if( orderLines.getDocumentCount() > 0 ) 
            {
                lines = orderLines.getCollection();
                project.setValue( "OrderLines", lines );
                changed = true;
            }
        } 
        
        // add confirmations
        if (project.hasValue("Confirmations")) 
        {
            // Confirmations carry their own status, so unlike order lines no join is needed.
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("ConfirmationHeader");
            query.add( Query.exp( "ConfirmationStatus", "!=", new Value( ConfirmationStatus.CANCELLED.toString() ) ) );
            query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink()) ) );
            
            ValueList confHeaders = new ValueListImpl(app);

            CollectionDocument confs = app.performQuery( query );
            // The same rule as for order lines applies: an empty result leaves Confirmations
            // untouched.
            if( confs.getDocumentCount() > 0 ) 
            {
                confHeaders = confs.getCollection();
                project.setValue( "Confirmations", confHeaders );
                changed = true;
            }
        } 
        
        // save it:
        if (changed) 
        {
            // Save failures of either caught kind are only logged, and actions are switched back
            // on after such a save as well as after a successful one.
            project.getDatastore().activateActions(false);
            try { project.save(true, false); }
            catch (DatastoreException ex) { app.log(ex); }
            catch (ApplicationException ex) { app.log(ex); }
            project.getDatastore().activateActions(true);
        }
    }
    
    /**
     * Add or remove an object from its project, if the property "ListInProject" is set.
     * 
     * A confirmation is added to / removed from the project's confirmations,
     * the order lines of an order are added to / removed from their projects.
     * If the object is cancelled, it is always removed.
     * 
     * @param document e.g. a confirmation or an order
     * @param add true if the object is to be added
     */
    public static void addRemoveFromProject(Document document, boolean add) 
    {
        // A null document is ignored. Only the presence of a non-null ListInProject property
        // matters; its value is not examined.
        if (document == null) return;
        
        Value addToList = document.getProperty("ListInProject");
        if (addToList != null && !addToList.isNull() ) 
        {
            
            // Only ConfirmationHeader and OrderHeader documents are handled; a document of any
            // other type passes through without effect.
            Application application = document.getApplication();
            if (document.getType().equals("ConfirmationHeader")) 
            {
                // A cancelled confirmation overrides the caller's add flag, so it is removed from
                // the project.
                if (!document.getValue("ConfirmationStatus").isNull() && 
                        document.stringValue("ConfirmationStatus").equals(ConfirmationStatus.CANCELLED.toString())) add = false;
                
                // add confirmation:
                if (!document.getValue("Project").isNull()) 
                {
                    Document project = null;
                    try 
                    {
                        project = document.followLink("Project", false);
                        if (project != null) 
                        {
                            if (project.hasValue("Confirmations"))
                            {
                                // Notifications and datastore actions both stay off while the list
                                // is edited and the project is saved, and are restored afterwards.
                                project.getDatastore().activateActions(false);
                                project.setNotifyOn(false);
                                ValueList confs = project.collectionValue("Confirmations");
                                // A confirmation is added only once it is persistent, so an
                                // unsaved one is skipped. The project is still saved even when
                                // nothing was added.
                                if (add && document.getChangeState().isPersistent()) 
                                {
                                    confs.add( new Value( document.createDocumentLink()), (byte)1);
                                }
                                else if (!add) 
                                {
                                    confs.remove( new Value( document.createDocumentLink() ) );
                                }
                                try { project.save(true, false); } 
                                catch (DatastoreException ex) { application.log(ex); } 
                                catch (ApplicationException ex) { application.log(ex); }
                                project.setNotifyOn(true);
                                project.getDatastore().activateActions(true);
                            }
                        }
                    } 
                    catch (DatastoreException ex) { application.log(ex); } 
                    catch (AccessException ex) { }
                }
            } else if (document.getType().equals("OrderHeader")) {
                
                // As with confirmations, a cancelled order forces removal of all its lines.
                if (!document.getValue("OrderStatus").isNull() && 
                        document.stringValue("OrderStatus").equals(OrderStatus.CANCELLED.toString())) add = false;
                ValueList allLines = document.collectionValue("OrderLines");
                // add/remove order lines:
                for (int i=0; i<allLines.size(); i++) 
                {
                    // Each line is loaded with access control off, and lines without a Project are
                    // skipped. Each line's project is saved separately, so a project shared by
                    // several lines is saved once per line.
                    DocumentLink link = allLines.get(i).documentLinkValue();
                    link.setAccessControl(false);
                    Document orderLine = null;
                    try 
                    {
                        orderLine = application.getDocument(link);
                        if (orderLine != null && !orderLine.getValue("Project").isNull()) 
                        {
                            Document project = null;
                            try 
                            {
                                // An access failure on the project is skipped silently, while a
                                // datastore failure is logged.
                                project = orderLine.followLink("Project", false);
                                if (project != null) 
                                {
                                    if (project.hasValue("OrderLines"))
                                    {
                                        project.getDatastore().activateActions(false);
                                        ValueList orders = project.collectionValue("OrderLines");
                                        if (add) {
                                            orders.add( new Value( orderLine.createDocumentLink() ), (byte)1);
                                        } 
                                        else
                                            orders.remove( new Value( orderLine.createDocumentLink() ) );
                                        try { project.save(true, false); } 
                                        catch (DatastoreException ex) { application.log(ex); } 
                                        catch (ApplicationException ex) { application.log(ex); }
                                        project.getDatastore().activateActions(true);
                                    }
                                    
                                }
                            } 
                            catch (DatastoreException ex) { application.log(ex); } 
                            catch (AccessException ex) { }
                        }
                    } 
                    catch (AccessException ex) 
                    {
                        // Unlike the inner handler, an access failure while loading the order line
                        // itself is logged, and the loop moves on to the next line.
                        application.log(ex);             
                    } 
                    catch (DataNotFoundException ex) 
                    {
                        application.log(ex);
                    }
                }
            }
        }
    }
    
}
