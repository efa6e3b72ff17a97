/*
 * Links to one employee document of a client, built from ids, from an existing DocumentLink, or
 * from a snapshot. snapshot loads the document through the base class and converts it with
 * Employees. equals and toString use only the employee id.
 */
package de.norvovex.entity.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.Employees;

public class EmployeeLinkImpl extends AbstractLinkImpl implements EmployeeLink {
	
	
	private String employeeId;
	
	
	
	public EmployeeLinkImpl( String clientId, String employeeId ) {
		
		super( clientId );
		
		this.employeeId = employeeId;
	}

	
	/**
	 * The employee id is the first key of the given link. If it cannot be resolved, the failure is
	 * logged and the id is null.
	 */
	public EmployeeLinkImpl( Application application, String clientId, DocumentLink link ) {
		
		this( clientId, getKey( application, link ) );
	}
	
	
	
	private static String getKey( Application application, DocumentLink link ) {
		
		try {
			
			return Links.getFirstKey( application, link );
			
		} catch( DataNotFoundException ex ) {
			
			application.log( ex );
			
			return null;
		}
	}
	
	

	/**
	 * Copies the client id and id, so the new link addresses the same document the snapshot came
	 * from.
	 */
	public EmployeeLinkImpl( EmployeeSnapshot employeeSnapshot ) {
		
		this (
				employeeSnapshot.getClientId(),
				employeeSnapshot.getId() );
	}

	
	
	@Override
	public EmployeeSnapshot snapshot( Application resolver ) {
		
		Document document = load( resolver );
		
		if( document != null ) {
			
			return Employees.createSnapshot( document );
		}
		
		return null;
	}
	
	

	@Override
	public String getEmployeeId() {
		return employeeId;
	}


	
	@Override
	public DocumentLink createDocumentLink() {
		
		return new DocumentLink(
				"Default",
				"Employee",
				new Value( employeeId ) );
	}

	
	
	@Override
	public String toString() {
		return "Employee " + employeeId;
	}
	

	
	@Override
	public boolean equals( Object o ) {
		
		// Only the employee id is compared, so links with equal ids under different clients count
		// as equal, and any EmployeeLink implementation can match.
		if( o instanceof EmployeeLink ) {
			
			return employeeId.equals( ((EmployeeLink)o).getEmployeeId() );
		}
		
		return false;
	}

}
