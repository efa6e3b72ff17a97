/*
 * Declares the access control keys for the drill dimensions, each placed under the controlling
 * drill key with a name and a caption from the Document bundle.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectileDrillAcl {
	
	
	public static final AccessControlKey CUSTOMERS = new SimpleKey( 
			ControllingAcl.DRILL, "Customers", new LocalizedString( "Document", "Customers" ) );
	
	
	/**
	 * Used by the projects node; the other four keys serve the customer, state, employee and job
	 * nodes.
	 */
	public static final AccessControlKey PROJECTS = new SimpleKey( 
			ControllingAcl.DRILL, "Projects", new LocalizedString( "Document", "Projects" ) );

	
	public static final AccessControlKey PROJECT_STATES = new SimpleKey( 
			ControllingAcl.DRILL, "ProjectStates", new LocalizedString( "Document", "ProjectStates" ) );
	
	
	public static final AccessControlKey EMPLOYEES = new SimpleKey( 
			ControllingAcl.DRILL, "Employees", new LocalizedString( "Document", "Employees" ) );

	
	public static final AccessControlKey JOBS = new SimpleKey( 
			ControllingAcl.DRILL, "Jobs", new LocalizedString( "Document", "Jobs" ) );

	
}
