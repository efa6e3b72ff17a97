/*
 * Lists every Customer document as an external recipient, using the Customer string both as the
 * queried type and as the displayed name.
 */
package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;

/**
 * An Addressbook for all customers.
 */

public class CustomerAddressbook extends AbstractEntityAddressbook {
	
	private static final String DOCUMENT_TYPE = "Customer";

	
	public CustomerAddressbook(DirectoryService directoryService) {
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
