/*
 * Grants access level 2 on Job, Drive, Receipt and Travel documents whose Employee is a member of
 * a unit the current user manages, or of any subunit reached from one. The member set is built
 * lazily by init on the first evaluation of one of those types: all Units are queried, those
 * listing the user in UnitManagers are kept, and their Subunits are walked recursively without a
 * manager check. The constructor does no work, and the granted level is fixed rather than passed
 * in.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Set;

public class UnitAccessManager
	implements AccessRule {

	private static final long serialVersionUID = 1L;

	
	
	private DocumentLink link2job;
	private Set<DocumentLink> unitMembers;
	/**
	 * Set before the work starts, so if building the set throws part way, later calls do not retry
	 * and use whatever was collected.
	 */
	private boolean init = false;
	
	
	public UnitAccessManager( Application application )
	{
	}

	
	
	public void init( Application application )
	{
		if ( init ) return;
		
		init = true;
		
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		link2job = new DocumentLink("Default", "Job", new Value( Value.TYPE_STRING ) );
		
		link2job.setAccessControl( false );		
		
		DocumentLink user = new DocumentLink( projectile.getUser() );
		
		Query query = Query.create( false, "Unit" );
	
		CollectionDocument units = application.perform( query );
		
		for (int u=0; u<units.getDocumentCount(); u++) {
			Document unit = units.getDocument( u );
		
			// A fresh visited set per top-level unit means a subunit reachable from two managed
			// units is walked twice; the member set absorbs the duplicates.
			findMembers( application, user, unit, true, new HashSet<Document>() );
			
		}
	}
	
	
	
	
	public byte evaluate( Document document )
	{
		String type = document.getType();
		
		if ( type.equals("Job") || type.equals("Drive") || type.equals("Receipt") || type.equals("Travel") ) 
		{
			init( document.getApplication() );
			
			// Still null when the user manages no unit, so every such document gets 0.
			if ( unitMembers == null ) {
				return 0;
			}

			if ( unitMembers.contains( document.documentLinkValue("Employee") ) ) 
			{
				return 2;
			}
			
		}
		
		return 0;
	}
	
	
	
	
	private void findMembers( Application application, DocumentLink user,  Document unit, boolean checkIfManager,
			HashSet<Document> unitsVisited ) {
		
		// Guards against cycles in the Subunits links within one walk.
		if ( unitsVisited.contains( unit ) ) {
			return;
		}
		
		unitsVisited.add( unit );
		
		
		// Only the top-level call checks for the manager; subunits inherit the right from the unit
		// above them.
		if ( checkIfManager ) {
		
			boolean isManager = false;
			
			ValueList unitManagers = unit.collectionValue( "UnitManagers" );
			
			for (int m=0; unitManagers!=null && m<unitManagers.size(); m++) {
				DocumentLink unitManager = unitManagers.get( m ).documentLinkValue();
			
				if ( user.equals( unitManager ) ) {
					isManager = true;
					break; 
				}
				
			}
			
			if ( !isManager ) {
				return;
			}
		}
		
		if ( unitMembers == null ) {
			unitMembers = new HashSet<DocumentLink>();
		}
		
		ValueList members = unit.collectionValue( "UnitMembers" );
			
		for (int m=0; members!=null && m<members.size(); m++) {
			unitMembers.add( members.get( m ).documentLinkValue() );
		}

		
		ValueList subunits = unit.collectionValue( "Subunits" );
		
		for (int u=0; subunits!=null && u<subunits.size(); u++) {
			DocumentLink subUnitLink = subunits.get( u ).documentLinkValue();
			
			subUnitLink.setAccessControl( false );
			
			// An AccessException skips that subunit silently and a DataNotFoundException is
			// logged; in both cases the loop goes on with the next subunit.
			try {
				Document subunit = application.getDocument( subUnitLink );
				
				findMembers( application, user, subunit, false, unitsVisited );
				
			} catch ( AccessException ex ) {
				;
			} catch ( DataNotFoundException ex ) {
				application.log( ex );
			}

		}
		
	}
	
}
