/*
 * Links ordinary contacts to a basis contact that acts as their master copy. createCopyContact
 * builds a new Contact that points back to the basis contact and to one customer. updateData then
 * copies the basis contact's remaining values into it and can save it. The query helpers list
 * basis contacts, copy contacts, and the customers a basis contact can still be copied to. Each
 * query runs with access control switched off, so its results do not depend on the current user's
 * read rights.
 */
package de.norvovex.modules.basisContact;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class BasisContactUtils {
    /**
     * Creates a copy contact for one customer. The link, flag and customer fields are set before
     * updateData, which skips exactly those fields and so keeps them. With save false, the caller
     * gets an unsaved document.
     */
    public static Document createCopyContact (final Application application,
            Document basisContact,
            Document customer,
            boolean save) {
        
        //create copy contact based on basis contact
        Document newContact = application.create("Contact");
        newContact.setValue("ContactBasisLink", basisContact.createDocumentLink());
        
        //deactivate BasisContact-flag of copy contact
        newContact.setValue("BasisContact", new Value(false));
        
        //set customer at copy contact
        newContact.setValue("Customer", 
                new Value(customer.createDocumentLink()));
        
        return updateData(application, newContact, save);
    }
    
    /*
     * Copies all values of the basis contact to the copy contact, except keys,
     * back links, the customer and the basis contact fields
     */
    public static Document updateData ( final Application application,
            Document contact,
            boolean save) {
        // Copies values by position: field i of the contact receives field i of the basis contact,
        // so both documents must hold their fields in the same order. A contact without a
        // ContactBasisLink is returned unchanged. Any load, access, datastore or application error
        // is logged, and the contact is returned unsaved, as far as it was filled.
        if ( contact.hasValue("ContactBasisLink") 
                && J.notNull( contact.getValue("ContactBasisLink") ) ) {
        
            try {
                //get basiscontact from link
                Document basisContact = contact.followLink( "ContactBasisLink", false );
                
                for ( int i = 0; i < contact.size(); i++ ) {
                    
                    //backlinks are irrelevant
                    boolean isNotBackLink = contact.getProperty( i, "BackLink", null) == null;
                    // Fields with a BackLink property are left untouched, and the key test is made
                    // on the basis contact at the same position.
                    if ( isNotBackLink ) {
                        //basisContact is irrelevant to copy contact
                        if ( basisContact.isKey( i ) 
                                || contact.getName( i ).equals( "BasisContact" ) 
                                || contact.getName( i ).equals( "Customer" )
                                || contact.getName( i ).equals( "ContactBasisLink" ) ) {
                            continue;
                        } else {
                            //set all other values from basis contact
                            contact.setValue( i, basisContact.getValue( i ) );
                        }
                    }                
                }
            
                if ( save ) {
                    // Reached only after every value was copied, so an error during copying never
                    // leads to a partial save.
                    contact.save( true, false );
                }
            } catch (DataNotFoundException e) {
                application.log(e);
            } catch (AccessException e) {
                application.log(e);
            } catch (DatastoreException e) {
                application.log(e);
            } catch (ApplicationException e) {
                application.log(e);
            }
        }
        
        return contact;
    }
    
    /**
     * Returns every Contact whose BasisContact flag is set.
     */
    public static CollectionDocument getBasisContacts( final Application application ) {
        
        Query projectQuery = new Query();
        
        projectQuery.setAccessControl( false );
        projectQuery.setDocumentType( "Contact" );

        //only basis contacts
        projectQuery.add( new QueryExpression( "BasisContact", (byte) 0, 
                new Value( true ) ) );
        
        return application.perform( projectQuery );
    }
    
    /**
     * Returns the customers still free for this basis contact. Customers that already hold a copy
     * of it are removed, and so is the basis contact's own customer. If the basis contact is
     * missing, that is logged and only the first filter applies.
     */
    public static CollectionDocument getCustomers( final Application application, 
            DocumentLink basisContactLink) {
        
        Query projectQuery = new Query();
        
        projectQuery.setAccessControl( false );
        projectQuery.setDocumentType( "Customer" );

        CollectionDocument customers = application.perform( projectQuery );
        
        //Hole bereits mit dem basiskontakt verknüpfte copykontakte aus der datenbank
        CollectionDocument basisContacts = getCopyContactsFromBasis(application, basisContactLink);
        
        //entferne bereits verknuepfte kunden
        for (int i = 0; i < basisContacts.getDocumentCount(); i++) {
            Document copyContact = basisContacts.get(i);
            // A copy contact without a customer removes nothing.
            if(copyContact != null){
                if(J.notNull(copyContact.getValue("Customer"))) {
                    customers.removeDocument(copyContact.documentLinkValue("Customer"));
                }
            }
        }
        
        //sollte der basiskontakt ebenfalls mit einem Kunden verlinkt
        //sein, wird dieser aus der auswahl entfernt
        try {
            Document basisContact = application.load(basisContactLink);
            if(basisContact != null){
                if(J.notNull(basisContact.getValue("Customer"))){
                        customers.removeDocument(basisContact.documentLinkValue("Customer"));
                }
            }
        } catch (DataNotFoundException e) {
            application.log(e);
        }
        return customers;
    }
    
    /**
     * Returns Contact documents that are not basis contacts, filtered further on their
     * ContactBasisLink.
     */
    public static CollectionDocument getCopyContacts( final Application application) {
        
        Query projectQuery = new Query();
        
        projectQuery.setAccessControl( false );
        projectQuery.setDocumentType( "Contact" );

        //only copy contacts that are linked to a basis contact
        projectQuery.add( new QueryExpression( "BasisContact", (byte) 0,
                new Value( false ) ) );
        projectQuery.add( new QueryExpression( "ContactBasisLink", 
                (byte) 1, 
                new Value ("") ) );
        
        return application.perform( projectQuery );
    }
    
    /**
     * Returns the copy contacts whose ContactBasisLink is matched against the given link.
     * getCustomers uses it to find the customers that already have a copy.
     */
    public static CollectionDocument getCopyContactsFromBasis( final Application application,
            DocumentLink basisContactLink ) {
        
        Query projectQuery = new Query();
        
        projectQuery.setAccessControl( false );
        projectQuery.setDocumentType( "Contact" );

        //only copy contacts of the given basis contact
        projectQuery.add( new QueryExpression( "BasisContact", (byte) 0, 
                new Value( false ) ) );
        projectQuery.add( new QueryExpression( "ContactBasisLink", 
                (byte) 0,
                new Value (basisContactLink)) );
        
        return application.perform( projectQuery );
    }
}
