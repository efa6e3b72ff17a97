/*
 * Static helpers that turn a release version document into a Collection document whose Entries
 * hold document links. createModuleList lists each module in the version's module listing.
 * changesList lists the tickets of those modules whose status is "06". Both wrap the input in a
 * ReleaseVersionDocument and fill a Collection newly created by the document's application.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ReleaseVersion;
import de.norvovex.pmkernel.document.ModuleHeadDocument;
import de.norvovex.pmkernel.document.ReleaseVersionDocument;
import de.norvovex.pmkernel.document.TicketDocument;

import java.util.Iterator;
import java.util.List;

public class ProductManagement {
	
	public static Document createModuleList( Document document ) {

		Document result = document.getApplication().create( "Collection" );
		ReleaseVersion releaseVersion = new ReleaseVersionDocument( document );
		List modules = releaseVersion.createModuleListing();
		Iterator moduleIterator = modules.iterator();
		while ( moduleIterator.hasNext() ) {
			ModuleHeadDocument module = (ModuleHeadDocument)moduleIterator.next();
			// Entries follow the order of the module listing.
			result.collectionValue( "Entries" ).add( Value.create( module.getDocument().createDocumentLink() ) );
		}

		return result;
	}
	
	public static Document changesList( Document document ) {

		Document result = document.getApplication().create( "Collection" );
		ReleaseVersion releaseVersion = new ReleaseVersionDocument( document );
		List modules = releaseVersion.createModuleListing();
		Iterator moduleIterator = modules.iterator();
		while ( moduleIterator.hasNext() ) {
			ModuleHeadDocument module = (ModuleHeadDocument)moduleIterator.next();
			EntityList tickets = module.getTickets();
			for (int t=0; t < tickets.size(); t++) {
				TicketDocument ticket = (TicketDocument)tickets.getEntity(t);
				// "06" is the value of STATE_APPROVED_FOR_PRODUCTION in
				// ProductManagementConstants, so only tickets in that state are listed.
				if ( ticket.getStatus().equals( "06" ) ) {
					result.collectionValue( "Entries" ).add( Value.create( ticket.getDocument().createDocumentLink() ) );
				}
			}
		}

		return result;
	}
}
