/*
 * Base for links that point at one document of a client. Each subclass builds its own
 * DocumentLink, and load resolves it under the stored client id.
 */
package de.norvovex.entity.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.entity.EntityLink;

public abstract class AbstractLinkImpl implements EntityLink {

	
	protected String clientId;
	
	
	
	public AbstractLinkImpl( String clientId ) {
		
		this.clientId = clientId;
	}
	
	
	
	/**
	 * A missing document gives null instead of an exception, so the subclasses' snapshot methods
	 * return null in that case.
	 */
	protected Document load( Application resolver ) {

		try {

			DocumentLink link = createDocumentLink();

			return resolver.load( clientId, link );

		} catch( DataNotFoundException ex ) {

			return null;
		}
	}
	


	@Override
	public abstract DocumentLink createDocumentLink();



	public String getClientId() {
		return clientId;
	}

}
