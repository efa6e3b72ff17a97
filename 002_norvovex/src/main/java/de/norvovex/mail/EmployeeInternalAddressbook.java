package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;

/**
 * All employees of the organization, as internal recipients.
 */

public class EmployeeInternalAddressbook extends EmployeeAddressbook {
	
	public EmployeeInternalAddressbook(DirectoryService directoryService) {
		// Same employee documents as the external book, but listed under the name "Employee".
		super(INTERNAL, directoryService);
	}


	
}
