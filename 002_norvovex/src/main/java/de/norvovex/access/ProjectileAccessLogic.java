package de.norvovex.access;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Collection;
import java.util.Iterator;

public class ProjectileAccessLogic {

	
	/**
	 * Returns <code>true</code> if the current user is permitted to track time for
	 * all employees.
	 */
	public static boolean hasGeneralTrackingAccess( Application application ) {

		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		Document user = projectile.getUser();
		
		TTConfigAdapter configAdapter = application.getComponentOfType( TTConfigAdapter.class );
		TimeTracker ttConfig = configAdapter.getConfig();

		/*
		 * Check user group
		 */
		if ( user != null ) {
			
			DocumentLink roleLink = user.documentLinkValue( "DefaultRole" );
			
			// A standard link is turned into the client's non-standard link before its key is
			// read; if it cannot be found, no role check is made and the result is false.
			if ( roleLink != null && roleLink.isStandardLink() ) {
				
				try {
					roleLink = Links.getNonStandardLink( application, application.getClientId(), roleLink );

				} catch ( DataNotFoundException ex ) {
					roleLink = null;
				}
				
			}
			
			if ( roleLink != null ) {

				try {
					String key = Links.getFirstKey( application, roleLink );
					// The first key of the role link is taken as a numeric group id and compared
					// with the ids of the configured groups.
					int userRoleId = Value.toInt( key );
					
					Collection accessGroups = ttConfig.getGeneralGroupTrackingAccess();
					
					AccessManager accessManager = application.getComponentOfType( AccessManager.class );

				    if ( accessGroups != null ) {
				    	
				    	for ( Iterator i = accessGroups.iterator(); i.hasNext(); ) {
				    		String groupName = ( (Value)i.next() ).stringValue();
				    		// A configured entry may read "name=...", and only the part before the
				    		// first '=' names the group; an entry without '=' is used whole.
				    		int sep = groupName.indexOf( '=' );
				    		if ( sep != -1 ) {
				    			groupName = groupName.substring( 0, sep );
				    		}

				    		Group group = accessManager.getGroupByName( application.getClientId(), groupName );
				    		
				    		if ( group != null ) {
				    			if ( group.getId().intValue() == userRoleId ) {
				    				return true;
				    			}
				    		}
				    		
				    	}
				    	
				    }
					
				    /*
				     * Check Unit Voters rule
				     */
				    DocumentTemplate unitTemplate = application.getTemplate( "Unit" );
				    // When the Unit template has no "Voters" field, the result is false after a
				    // failed group match, without querying any units.
				    if ( unitTemplate.hasValue("Voters") && user != null ) {

                        Query unitQuery = Query.create( false, "Unit" );						
				        CollectionDocument units = application.performQuery( unitQuery );
				        for ( int u=0; u<units.getDocumentCount(); u++ ) {
				            Document unitDoc = units.getDocument( u );
				            if ( unitDoc.hasValue("Voters") ) {
				                if ( unitDoc.collectionValue("Voters").contains( new Value(user) ) ) {
				                    return true;
				                }
				            }
				        }
				        
				        return false;
				        
				    } else {
				        return false;
				    }
				    
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
			}

		}

	    return false;
	}
	
	
	/**
	 * Returns <code>true</code>, if the current user (logged in) is permitted to see the (time) booking history and the ability to track time for 
	 * the specified employee. The current user is permitted to track time, if either
	 * a) the current user {@link Projectile#getUser()} is the specified employee, or
	 * b) the general tracking access is granted and the specified employee is part of the
	 *    trackable employees configured in the Projectile customization.
	 * 
	 * @param employee to be tracked
	 */
	public static boolean hasTrackingAccess( Application application, Document employee ) {

		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		// Tracking time for oneself is always allowed, with no config lookup.
		if (projectile.getUser().getValue("Employee").equals(employee.getValue("Employee"))) {
			return true;
		}
		
		
		if ( hasGeneralTrackingAccess( application ) ) {
			
			/*
			 * Check Projectile customization
			 * the document query should match all employees that
			 * YOU CAN TRACK. Not what you can see!
			 */
		    Document projectileConfig = projectile.getCustomization( "Projectile" );
		    // Defaults to the query named "Employees" when the customization does not name another
		    // source.
		    String value = "Employees";
		    
		    if ( projectileConfig!=null && projectileConfig.hasValue("IntroTimeTrackerEmployees") ) {
		        value = projectileConfig.stringValue("IntroTimeTrackerEmployees");
		    }

		    ValueList employees = null;
		    
		    // A "bshclass:" value names a collection; any other value names a stored query for the
		    // current client.
		    if ( value.startsWith( "bshclass:" ) ) {
		        employees = application.getCollectionManager().getCollection( value );
		    } else {
		        CollectionDocument result = application.performQuery( application.getQueryManager().getQuery( application.getClientId(), value ) );
		        employees = new ValueList( result.toList() );
		    }	    
		    
		    return employees.contains( new Value( employee ) );
		}
		
		return false;

	}
	
}
