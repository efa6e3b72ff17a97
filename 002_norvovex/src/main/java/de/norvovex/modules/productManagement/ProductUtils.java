/*
 * Fills the people fields of a new ticket from its module, walking up the module hierarchy until a
 * module lists someone. initializeTicket fills Developers, Testers and, if the ticket has it,
 * Designers when they are empty, and copies Jobs and Projects from the linked module when the
 * module flag asks for it. It sets Informed whenever the ticket has that field. getModuleEmployees
 * loads each module with access control switched off on its link and recurses through Parent
 * links. A null link or an AccessException yields an empty list.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

public class ProductUtils {

    /**
     * Fill in default values for newly created ticket.
     *
     * <ul>
     * <li>Developers, tester and informeds are initialized from ancestor
     *   Module document.
     * </ul>
     */
    public static void initializeTicket( Document ticket ) throws DatastoreException {
        Application application = ticket.getApplication();
        // Only an empty list is filled, so people already on the ticket are kept.
        if( ticket.collectionValue( "Developers" ).size() == 0 ) {
            ticket.setValue( "Developers",
                                    getModuleEmployees(
                                            ticket.documentLinkValue( "ModuleHead" ),
                                            application, "Developers" ) );
        }
        if( ticket.collectionValue( "Testers" ).size() == 0 ) {
            ticket.setValue( "Testers",
                                    getModuleEmployees(
                                            ticket.documentLinkValue( "ModuleHead" ),
                                            application, "Testers" ) );
        }
        // Designers is filled only when hasValue shows the ticket already holds a value for it,
        // and that value is an empty list.
        if( ticket.hasValue( "Designers" ) &&
                ticket.collectionValue( "Designers" ).size() == 0 ) {
            ticket.setValue( "Designers",
                                    getModuleEmployees(
                                            ticket.documentLinkValue( "ModuleHead" ),
                                            application, "Designers" ) );
        }
        
		// Copying needs three things: the ProductManagement module is present, its
		// AutoFillProjectsAndJobsInTickets flag is true, and the ticket links a module. The null
		// check on the module comes first, so the flag is never read through a null reference.
		if( application.getModule( "ProductManagement" ) != null && 
			( (ProductManagementModule)application.getModule( "ProductManagement" ) ).autoFillProjectsAndJobsInTickets() &&
			ticket.documentLinkValue( "ModuleHead" ) != null ) {
			
            DocumentLink moduleHeadLink = ticket.documentLinkValue( "ModuleHead" );
            // Access control is switched off on the link before loading. If loading still throws
            // AccessException, Jobs and Projects keep their current values.
            moduleHeadLink.setAccessControl( false );
            try {
	    		Document moduleHeadDoc = application.getDocument( moduleHeadLink );
				ticket.setValue("Jobs",moduleHeadDoc.getValue("Jobs"));
				ticket.setValue("Projects",moduleHeadDoc.getValue("Projects"));
            } catch( AccessException ex ) {
            	// just ignore
            } 
        }
        
        // Unlike the fields above, Informed is replaced even when it already holds entries.
        if( ticket.hasValue( "Informed" ) ) {
            ticket.setValue( "Informed",
                                    getModuleEmployees(
                                            ticket.documentLinkValue( "ModuleHead" ),
                                            application, "Informed" ) );
        }
    }

    private static ValueList getModuleEmployees( DocumentLink moduleHeadLink, 
            Application application, String field ) throws DatastoreException {
        // This ends the recursion: a ticket without a module, or a module with no Parent, gives an
        // empty list.
        if( moduleHeadLink == null ) {
            return new com.cyteto.v20.document.base.ValueListImpl( application );
        }
        moduleHeadLink.setAccessControl( false );
        try {
	    	Document moduleHead = application.getDocument( moduleHeadLink );
	        // For example, if module B has no Developers and its parent A lists two, the ticket
	        // receives a new list built from A's two entries.
	        if( moduleHead.collectionValue( field ).size() > 0 ) {
	            return new com.cyteto.v20.document.base.ValueListImpl(
	                    moduleHead.collectionValue( field ) );
	        } else {
	            return getModuleEmployees(
	                    moduleHead.documentLinkValue( "Parent" ),
	                    application, field );
	        }
        } catch( AccessException ex ) {
            // A module that cannot be loaded ends the walk with an empty list instead of
            // propagating the exception.
            return new com.cyteto.v20.document.base.ValueListImpl( application );
        }
    }

}
