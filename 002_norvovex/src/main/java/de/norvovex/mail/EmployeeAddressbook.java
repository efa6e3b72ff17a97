/*
 * Queries Employee documents and leaves the choice of internal or external recipients to its
 * concrete subclasses.
 */
package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;

/**
 * An Addressbook for all employees.
 */

public abstract class EmployeeAddressbook extends AbstractEntityAddressbook {
	
	private static final String DOCUMENT_TYPE = "Employee";

	public EmployeeAddressbook(boolean internal, DirectoryService directoryService) {
		super(internal, directoryService);
	}


	@Override
	public String getName() {
		// The name differs by kind so both employee addressbooks can be told apart: internal gives
		// Employee, external gives Employee Email.
		return getInternalRecipients() ? DOCUMENT_TYPE : DOCUMENT_TYPE + " Email";
	}


	@Override
	public String getDocumentType() {
		return DOCUMENT_TYPE;
	}
		
}
