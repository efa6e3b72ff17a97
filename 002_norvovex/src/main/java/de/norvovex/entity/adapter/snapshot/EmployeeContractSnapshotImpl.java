/*
 * Read-only snapshot of an employee contract document: the constructor copies the contract id,
 * client id, the referenced employee's key and the contract start date, and the getters return
 * those values. The employee key is resolved from the document's "Employee" link through
 * Links.getFirstKey. If that lookup fails, the error is logged and the key stays null, so
 * getEmployee then returns a link whose employee id is null.
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.entities.EmployeeContractSnapshot;
import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.link.EmployeeLinkImpl;

public class EmployeeContractSnapshotImpl implements EmployeeContractSnapshot
{

	private String id;
	private String clientId;
	private String employeeId;
	private PureDate contractBegin;
	
	public EmployeeContractSnapshotImpl( Document employeeContractDocument )
	{
		
		id = employeeContractDocument.stringValue( "EmployeeContract" );
		clientId = employeeContractDocument.getClientId();
		
	    Application application = employeeContractDocument.getApplication();

		
		employeeId = null;
		
        try
        {
            
            employeeId = Links.getFirstKey( application, employeeContractDocument.documentLinkValue( "Employee" ) );
            
        }
        catch ( DataNotFoundException ex )
        {

            application.log( ex );
            
        }
        
        
        // Wrapped as a PureDate; EmployeeSnapshotImpl uses this value as the key when it sorts an
        // employee's contracts by begin date.
        contractBegin = new PureDate( employeeContractDocument.dateValue( "ContractBegin" ) );        
        
		
	}
	
	
	
	
	@Override
    public EmployeeLink getEmployee()
    {
        // A new link is built on every call from the stored client and employee key.
        return new EmployeeLinkImpl( clientId, employeeId );
    }




    @Override
	public String getId()
	{
		return id;
	}


    @Override
    public PureDate getContractBegin()
    {
        return contractBegin;
    }
    
    

    @Override
    public DocumentLink createDocumentLink()
    {

        // Link built from the contract id alone, in the "Default" datastore.
        return new DocumentLink( "Default", "EmployeeContract", new Value( id ) );
    }

}
