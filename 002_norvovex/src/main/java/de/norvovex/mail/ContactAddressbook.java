/*
 * Lists every Contact document as an external recipient, and the same type string also serves as
 * the addressbook's display name.
 */
package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;

/**
 * An Addressbook for all contacts.
 */

public class ContactAddressbook extends AbstractEntityAddressbook {
	
	private static final String DOCUMENT_TYPE = "Contact";

	public ContactAddressbook(DirectoryService directoryService) {
		super(EXTERNAL, directoryService);
	}


	@Override
	public String getName() {
		return DOCUMENT_TYPE;
	}


	@Override
	public String getDocumentType() {
		return DOCUMENT_TYPE;
	}
		
}
