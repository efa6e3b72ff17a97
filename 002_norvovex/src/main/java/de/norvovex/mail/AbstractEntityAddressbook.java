/*
 * Turns every stored document of one type into a list of mail recipients. Subclasses supply the
 * document type and the display name. getEntries queries the application's default datastore for
 * that type and wraps each document link as an internal or external recipient. Which kind it
 * builds depends on the flag fixed at construction. The directory service given to the constructor
 * goes into every recipient it builds.
 */
package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

import java.util.ArrayList;
import java.util.List;

/**
 * An Addressbook for a certain type of Entities.
 */

public abstract class AbstractEntityAddressbook implements Addressbook, ServerComponent {
	
	/**
	 * Named values for the constructor's internal flag, so subclasses can write super(INTERNAL,
	 * ...) instead of a bare boolean.
	 */
	public static final boolean INTERNAL = true;
	public static final boolean EXTERNAL = false;
	
	private DirectoryService directoryService;
	private boolean internal;

	public AbstractEntityAddressbook(boolean internal, DirectoryService directoryService) {
		
		this.directoryService = directoryService;
		
		this.internal = internal;
		
	}
	

	/**
	 * Retrieves all entities of this addressbook's document type as recipients
	 */
	public List<MailRecipient> getEntries(Application application) {
		
		Query query = new Query();
		query.setType(getDocumentType());
		query.setSorting(new Sorting(application, false, true));
		
		CollectionDocument documents =	application.getDefaultDatastore().query(query);
		
		List<MailRecipient> result = new ArrayList<MailRecipient>();
		String clientId = application.getClientId();
		
		for(int i=0, count=documents.getDocumentCount(); i<count; i++) {
			// Internal recipients also get the application's access manager, while external ones
			// take the client id and directory service in a different argument order.
			if(internal) {
				result.add(new EntityBasedInternalRecipient(clientId, directoryService, application.getAccessManager(), documents.getDocumentLink(i)));
			} else {
				result.add(new EntityBasedExternalRecipient(directoryService, clientId, documents.getDocumentLink(i)));
			}
		}
		
		return result;
		
	}
	
	
	/**
	 * Does nothing, because entries are queried anew on each getEntries call and no result is
	 * kept.
	 */
	public void reload() {
	
	}
	
	
	public boolean getInternalRecipients() {
		return internal;
	}


	@Override
	public abstract String getName();
	
	public abstract String getDocumentType();
	
}
