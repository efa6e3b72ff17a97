/*
 * Holds the root of the project-creation access keys, hung under the PM key, with createProject
 * beneath it; the importOption and calculationOption keys also hang from PROJECT_CREATION.
 */
package de.norvovex.projectCreation.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

public class ProjectCreationAcl {
  
	// base for project creation functionality
	public static final AccessControlKey PROJECT_CREATION
	  = new SimpleKey( PmAcl.PM
	  		, "projectCreation"
	  		, new LocalizedString( "ACL"
	  				, "Base for project creation functionality" ) );
	
	// user can create projects
	public static final AccessControlKey CREATE_PROJECT
		= new SimpleKey( PROJECT_CREATION
			, "createProject"
			, new LocalizedString( "ACL", "Create project" ) );
}
