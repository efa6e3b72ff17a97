/*
 * Snapshot of a unit document: the constructor copies the id, client, caption and country, the
 * member, manager and subunit links, and the optional representing employee. The plain getters
 * return the stored lists directly. The methods that take includeSubUnits or deep walk the subunit
 * tree: they snapshot each subunit link through the given resolver, recurse into it, and collect
 * the results into a new list.
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.Employees;
import de.norvovex.entity.entities.UnitLink;
import de.norvovex.entity.entities.UnitSnapshot;
import de.norvovex.entity.link.EmployeeLinkImpl;
import de.norvovex.entity.link.UnitLinkImpl;

import java.util.ArrayList;
import java.util.List;

public class UnitSnapshotImpl implements UnitSnapshot
{

	private List<EmployeeLink> members = new ArrayList<>();

	private List<EmployeeLink> managers = new ArrayList<>();

	private List<UnitLink> subUnits = new ArrayList<>();

	private String caption;

	/**
	 * Null when the document has no "RepresentingEmployee" value; the employee snapshot's workload
	 * calculation checks for this before sharing jobs.
	 */
	private EmployeeLink representingEmployee;

	private String id;

	private String clientId;

	private String country;


	public UnitSnapshotImpl( Document unitDocument )
	{
	    
	    Application application = unitDocument.getApplication();
	    
	    id = unitDocument.stringValue( "Unit" );
		clientId = unitDocument.getClientId();
		caption = unitDocument.getCaption( false );

		for ( Value value : unitDocument.collectionValue( "UnitMembers" ) )
		{

			members.add( new EmployeeLinkImpl( application, unitDocument.getClientId(), value.documentLinkValue() ) );

		}

		for ( Value value : unitDocument.collectionValue( "UnitManagers" ) )
		{

			managers.add( new EmployeeLinkImpl( application, unitDocument.getClientId(), value.documentLinkValue() ) );

		}

		if ( unitDocument.hasValue( "RepresentingEmployee" ) )
		{
			representingEmployee = Employees.createLink( application, clientId, unitDocument.documentLinkValue( "RepresentingEmployee" ) );

		}

		for ( Value value : unitDocument.collectionValue( "Subunits" ) )
		{

			subUnits.add( new UnitLinkImpl( application, unitDocument.getClientId(), value.documentLinkValue() ) );

		}

		// Country stays null when the document has no such field.
		country = unitDocument.has( "Country" ) ? unitDocument.stringValue( "Country" ) : null;

	}


	@Override
	  public List<EmployeeLink> getMembers()
	{
		return members;
	}


	@Override
	  public List<EmployeeLink> getManagers()
	{
		return managers;
	}



	@Override
    public String toString()
	{
		return "Unit " + caption;
	}



	@Override
    public EmployeeLink getRepresentingEmployee()
	{
		return representingEmployee;
	}



	@Override
	  public String getId()
	{
		return id;
	}


	@Override
    public String getClientId()
	{
		return clientId;
	}

    
    
    /**
     * Returns the direct members first, then each subunit's members collected recursively in
     * subunit order. An employee listed in several units appears once per unit, and a subunit
     * whose snapshot is null is skipped.
     */
    @Override
    public List<EmployeeLink> getMembers( boolean includeSubUnits, Application resolver )
    {

        List<EmployeeLink> result = new ArrayList<EmployeeLink>();
        result.addAll( getMembers() );

        if ( includeSubUnits )
        {

            for ( UnitLink subUnitLink : getSubUnits() )
            {

                UnitSnapshot subUnit = subUnitLink.snapshot( resolver );
                if ( subUnit != null )
                {

                    result.addAll( subUnit.getMembers( includeSubUnits, resolver ) );

                }

            }

        }
        

        return result;
    }
    
    
    
    /**
     * Same traversal as getMembers(boolean, ...), applied to manager links.
     */
    @Override
    public List<EmployeeLink> getManagers( boolean includeSubUnits, Application resolver )
    {

        List<EmployeeLink> result = new ArrayList<EmployeeLink>();
        result.addAll( getManagers() );

        if ( includeSubUnits )
        {

            for ( UnitLink subUnitLink : getSubUnits() )
            {

                UnitSnapshot subUnit = subUnitLink.snapshot( resolver );
                if ( subUnit != null )
                {

                    result.addAll( subUnit.getManagers( includeSubUnits, resolver ) );

                }

            }

        }

        return result;
    }

    
    
    
    /**
     * Appends the managers to the new list returned by getMembers, so the stored member list is
     * not changed; an employee who is both member and manager appears twice.
     */
    @Override
    public List<EmployeeLink> getMembersAndManagers( boolean includeSubUnits, Application resolver )
    {
        
        List<EmployeeLink> result = getMembers( includeSubUnits, resolver );
        result.addAll( getManagers( includeSubUnits, resolver ) );
        
        return result;
        
    }
    
    
    

    /**
     * With deep set, returns the direct subunits followed by the deep subunits of each one: A with
     * children B and C, where B has child D, gives [B, C, D].
     */
    @Override
    public List<UnitLink> getSubUnits( boolean deep, Application resolver )
    {

        List<UnitLink> result = new ArrayList<UnitLink>();
        result.addAll( getSubUnits() );

        if ( deep )
        {

            for ( UnitLink subUnitLink : getSubUnits() )
            {

                UnitSnapshot subUnit = subUnitLink.snapshot( resolver );
                if ( subUnit != null )
                {

                    result.addAll( subUnit.getSubUnits( deep, resolver ) );

                }

            }

        }

        return result;

    }



    @Override
    public List<UnitLink> getSubUnits()
    {
        // Returns the internal list itself, so changes made by callers affect this snapshot.
        return subUnits;
    }


    @Override
    public String getCountry()
    {
        return country;
    }

}
