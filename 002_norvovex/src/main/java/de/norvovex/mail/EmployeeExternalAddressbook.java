package de.norvovex.mail;

import com.cyteto.v20.access.DirectoryService;

/**
 * All employees of the organization, as external recipients.
 */

public class EmployeeExternalAddressbook extends EmployeeAddressbook {
	
	public EmployeeExternalAddressbook(DirectoryService directoryService) {
		// Same employee documents as the internal book, but listed under the name "Employee
		// Email".
		super(EXTERNAL, directoryService);
	}


	
}
