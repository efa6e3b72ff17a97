/*
 * Gives a fixed access byte to project-related documents whose project, top project or header's
 * project sits in a unit that lists the current user in a chosen collection field, which is
 * "UnitManagers" unless another name is passed. The constructor reads all Unit documents once and
 * keeps links to the units that list the user. evaluate then picks a branch by document type,
 * resolves a link path down to a unit link and tests it against that set. Time bits and
 * estimations also fill per-job grant and deny sets, so later documents on the same job skip the
 * path lookup. Unmatched types and misses return 0.
 */
package de.norvovex.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.Projectile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProjectUnitAccess
	implements AccessRule {

    /**
     * Types tested through their own Project link; used only when the constructor is given a null
     * list.
     */
    private static final String[] DIRECT_PROJECT_DEPENDANTS =  new String[] { "Budget",
        "ConfirmationHeader", "Contract", "DeliveryNote", "Drive", "ForeignInvoiceLine", "InvoiceForcast", "InvoiceHeader",
        "InvoiceRecipient", "ItemSheet", "Job", "Milestone", "OfferHeader", "OrderHeader", "OrderLine",
        "Payment", "Process", "ProjectwiseOccupation", "Receipt", "State", "Travel" };

	/**
	 * Created lazily by findApplicableUnits, so it stays null when the Unit query returns no
	 * documents, and evaluate then answers 0 for every document.
	 */
	private Set<DocumentLink> projectAccessUnits;
	/**
	 * Jobs already resolved to a grant or to a denial for time bits and estimations; nothing in
	 * this class clears either set, so they last as long as the rule instance.
	 */
	private Set<DocumentLink> jobProjectAccess;
	private Set<DocumentLink> jobProjectAccessDenied;
	private byte              access;
    private String employeeFieldName  = "UnitManagers";
    Set<String>               projectDependables;

	
	public ProjectUnitAccess( Application application, byte _access, String[] projectDependant, String _employeeFieldName )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		access = _access;
		
		DocumentLink user = new DocumentLink( projectile.getUser() );
		
		// Must run before the unit loop below, which reads employeeFieldName for each unit.
		if (!J.isNull(_employeeFieldName)) {
		    employeeFieldName = _employeeFieldName;
		}
		
		Query query = Query.create( false, "Unit" );
	
		jobProjectAccess = new HashSet<DocumentLink>();		
		jobProjectAccessDenied = new HashSet<DocumentLink>();
		
		projectDependables = new HashSet<String>();
		
		CollectionDocument units = application.perform( query );
		
		for (int u=0; u<units.getDocumentCount(); u++) {
			Document unit = units.getDocument( u );
		
			// findApplicableUnits does not descend into other units, so each unit is tested on its
			// own and the fresh visited set only guards that single call.
			findApplicableUnits( application, user, unit, new HashSet<Document>() );
		}

		// A passed list replaces the defaults rather than adding to them.
		if ( projectDependant == null ) {
		    
		    projectDependables.addAll( Arrays.asList(DIRECT_PROJECT_DEPENDANTS));
		    
		} else {
		    
		    projectDependables.addAll( Arrays.asList(projectDependant));
		    
		}		
		
	}

	
	public byte evaluate( Document document )
	{
		if ( projectAccessUnits == null ) {
			return 0;
		}
		
		String type = document.getType();
		
        if ( type.equals("Project") ) // Project
		{
			if ( projectAccessUnits.contains( document.documentLinkValue("Unit") ) ) 
			{
				return access;
			}
			
			Value topProjectUnit =  document.getLinked("TopProject.Unit", false) ;
			
			if ( topProjectUnit != null && projectAccessUnits.contains( topProjectUnit.documentLinkValue() ) ) 
			{
				return access;
			}
			
	    } else if ( projectDependables.contains( document.getType() ) )
		{
			// A dependant with an empty Project link falls through to 0; otherwise the top
			// project's unit is tried before the project's own unit.
			if ( !document.getValue("Project").isNull() )
			{
				Value topProjectUnit = document.getLinked("Project.TopProject.Unit", false);
				
				if ( topProjectUnit != null && projectAccessUnits.contains( topProjectUnit.documentLinkValue() ) ) 
				{
					return access;
				}
				
				// the Project Unit may differ from the originating Project's Unit
				Value projectUnit = document.getLinked("Project.Unit", false);
				
				if ( projectUnit != null && projectAccessUnits.contains( projectUnit.documentLinkValue() ) ) 
				{
					return access;
				}
			}
			
		} else if ( document.getType().equals( DocumentType.TIME_BIT ) || document.getType().equals( DocumentType.ESTIMATION ) )
		{
			DocumentLink jobLink = document.documentLinkValue("Job");

			// A cached grant is checked before a cached denial, and both are checked before any
			// link path is resolved.
			if ( jobProjectAccess.contains( jobLink ) ) {
				return access;
			}

			if ( jobProjectAccessDenied.contains( jobLink ) ) {
				return 0;
			}
			
			
			// When the job's top project has a unit, that unit alone decides and the outcome is
			// cached; Job.Project.Unit is only tried when this path yields null.
			Value topProjectUnit = document.getLinked("Job.TopProject.Unit", false);
			
			if ( topProjectUnit != null ) {
				
				if ( projectAccessUnits.contains( topProjectUnit.documentLinkValue() ) ) 
				{
					jobProjectAccess.add( jobLink );
					return access;
				} else {
					jobProjectAccessDenied.add( jobLink );
					return 0;
				}
			} else {
				// If this path is null too, nothing is cached and the method ends at the final
				// return 0, so the lookup repeats for the next document on that job.
				Value projectUnit = document.getLinked("Job.Project.Unit", false);
				
				if ( projectUnit != null ) {
	
					if ( projectAccessUnits.contains( projectUnit.documentLinkValue() ) ) 
					{
						jobProjectAccess.add( jobLink );
						
						return access;
					} else {
						jobProjectAccessDenied.add( jobLink );
						return 0;
					}
				}
			}

		} else if ( document.getType().equals("InvoiceLine") ) {
			// Line types defer to their header, e.g. an InvoiceLine checks
			// Invoice.Project.TopProject.Unit and then Invoice.Project.Unit.
			return getAccess( document, "Invoice");
	
		} else if ( document.getType().equals("OfferLine") ) {
			return getAccess( document, "Offer");

		} else if ( document.getType().equals("ConfirmationLine") ) {
			return getAccess( document, "Confirmation");

        } else if ( document.getType().equals("PaymentPlan") ) {
            return getAccess( document, "Contract");

        } else if ( document.getType().equals("ContractPosition") ) {
            return getAccess( document, "Contract");

        }
		
		return 0;		

	}


	private void findApplicableUnits( Application application, DocumentLink user, Document unit, HashSet<Document> unitsVisited ) {
		
		if ( unitsVisited.contains( unit ) ) {
			return;
		}
		
		unitsVisited.add( unit );
		
		if ( projectAccessUnits == null )
		{
			projectAccessUnits = new HashSet<DocumentLink>();
		}
	
		ValueList members = unit.collectionValue( employeeFieldName );
	
		if ( members.contains( new Value( user ) ) ) 
		{
			projectAccessUnits.add( unit.createDocumentLink() );
		}
		
	}
	
	
	private byte getAccess( Document document, String field ) {
		
		Value topProjectUnit = document.getLinked( field + ".Project.TopProject.Unit", false );
		
		if ( topProjectUnit != null && projectAccessUnits.contains( topProjectUnit.documentLinkValue() ) ) 
		{
			return access;
		}
		
		// the Project Unit may differ from the originating Project's Unit
		Value projectUnit = document.getLinked( field + ".Project.Unit", false );
		
		if ( projectUnit != null && projectAccessUnits.contains( projectUnit.documentLinkValue() ) ) 
		{
			return access;
		}
		
		return 0;

	}

}
