package de.norvovex.workflow.util;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.project.Employee;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * A set of utility methods to resolve unit managers (unit leaders) out of the organization layout.
 * </p>
 */
public class UnitManagers
{



	/**
	 * <p>
	 * Returns a set of all users (unit leaders) being managers of one of the units 
	 * the owner of <code>unitMember</code> is assigned to (by direct employee / unit
	 * relation).<br/>
	 * Managers of managers is obtained by enabling <code>followUp</code> (retrieves 
	 * the manager's parent units' managers as well).
	 * </p>
	 * @param unitMember the caller 
	 * @param followUp if set, managers' parent units' managers are returned as well
	 * @param directoryService the directory service to remap a user onto an employee document
	 * @param application the bsm application
	 * @param field the name of the document field of the unit document where to find the
	 * leader employees from (e.g. "Leitung", "Voters" and so on)
	 * @param unitManagerIsMemberOfParentUnit passed on to the lookup of the caller's units
	 * @return a set of WorkflowUserGroup objects, each matching to one of the caller's units
	 */
	public static Set<Voter> getUnitManagers(
			User unitMember,
			boolean followUp,
			DirectoryService directoryService, 
			Application application,
			String field,
			boolean unitManagerIsMemberOfParentUnit )
	{
		
		String clientId = unitMember.getClientId();
		Set<Voter> result = new HashSet<>();
		
		// Get document presentation of unit member to get all units the caller is assigned to
		Document employeeDocument = directoryService.remapUser(unitMember);
		
		// Fetch unit members for each unit
		for ( Document unitDocument : EmployeeUtils.findUnits(employeeDocument, false, true, unitManagerIsMemberOfParentUnit) )
		{
			// One group per unit, with id "u" plus the unit's "Unit" value.
			String id = "u" + unitDocument.stringValue("Unit");
		    SimpleWorkflowUserGroup workflowUserGroup = new SimpleWorkflowUserGroup(id, unitDocument.getDescription(true));
			
			// Get unit managers of this unit and put them in the unit's group
			ValueList unitManagers = getUnitManagers(unitDocument, followUp,field);
			Iterator<Value> iterator = unitManagers.iterator();
			Value linkValue;
			
			while ( iterator.hasNext() )
			{
				linkValue = iterator.next();
				
				try {
					// Load employee as real document
					Document managerDocument = application.load(linkValue.documentLinkValue());
					User user = directoryService.getUser(clientId, managerDocument);
					// Managers with no directory user are skipped. Load failures are logged, and
					// the remaining managers are still processed.
					if ( user != null )
					{
						workflowUserGroup.add( new BsmWorkflowUser(user) );
					}
					
				} catch ( Exception ex )
				{
					application.log(ex);
				}
				
			} // End while()
			
			((Set) result).add(workflowUserGroup);
		}
		
		return result;
	} // End getUnitManagers()
	

	
	/**
	 * <p>
	 * Returns a list (of employee document links) being managers of the 
	 * unit that is passed in (and its parents, if followUp is set)
	 * <p>
	 * <b>Example:</b> <i>unitDocument</i> passed in with managers "A" + 
	 * "B" and parent unit <i>parentUnitDocument</i> with managers "C"
	 * and "D". Calling this method with <i>followUp=true</i> will return one
	 * list with [A, B, C, D]. When you <i>followUp=false</i>
	 * it will return [A, B]
	 * </p>
	 * @param unitDocument the unit to get the unit managers from
	 * @param followUp if set, managers' parent units' managers are returned as well
	 * @param field the name of the document field where to find the leader employees from 
	 * (e.g. "Leitung", "Voters")
	 * @return a value list with all managers of these units
	 */
	public static ValueList getUnitManagers(
			Document unitDocument,
			boolean followUp,
            String field)
	{
		ValueList unitManagers = new ValueListImpl();
		
		// A unit with a non-empty "Voters" list stops the parent walk, so its voters replace the
		// inherited managers.
		if (field.equals("Voters") && unitDocument.hasValue(field)
		        && unitDocument.collectionValue(field).size() > 0)
		{
            followUp = false;
		}
		
		getUnitManagers(unitDocument, followUp, unitManagers, field);

		return unitManagers;
	} // End getUnitManagers()
	

	
	/**
	 * Helper method: collects the managers of the unit and, if followUp is set, of its parent units
	 */
	public static void getUnitManagers(
			Document unitDocument,
			boolean followUp,
			ValueList unitManagers,
	        String field)
	{
	    // get default unit leader property
		unitManagers.add( unitDocument.collectionValue(field), false, (byte) 3 );
		
		// Repeated at each level so the walk stops at the first ancestor with voters. Example:
		// unit (no voters) -> parent (voters V) -> grandparent gives own entries plus V.
		if (field.equals("Voters") && unitDocument.collectionValue(field).size() > 0)
        {
            followUp = false;
        }
		
		if ( followUp )
		{
			try {
				// A failed parent link ends the walk silently, keeping the managers collected so
				// far.
				Document parentUnit = unitDocument.followLink("ParentUnit", false);
			
				if ( parentUnit != null )
				{
					getUnitManagers(parentUnit, followUp, unitManagers,field);
				}
			
			} 
			catch ( Exception ex )
			{
				//dark side: forgive
			}
		}

	} // End getUnitManagers()
	
	
	
	
	/**
	 * <p>
	 * Returns a set of all users (unit leaders) being managers of one of the units the <code>caller</code> 
	 * is assigned to (by direct employee / unit relation).
	 * </p>
	 * @param caller the caller 
	 * @param accessManager the access manager retrieved from the context
	 * @param directoryService the directory service to remap a user onto an employee document
	 * @param deep if set, managers of managers are returned as well
	 * @return a set of WorkflowUser objects
	 */
	public static Set<WorkflowUser> getUnitManagers(
			WorkflowUser caller,
			AccessManager accessManager,
			DirectoryService directoryService,
			boolean deep)
	{
		
		User user = (User) caller.getRealUser();
		
		Document employeeDocument = directoryService.remapUser(user);
		Application application = employeeDocument.getApplication();
		String unitManagerGroupName = Employee.getUnitManagersGroupName(application, employeeDocument.createDocumentLink());
		
		// Check that user's unitManagerGroup exists - if not return empty resultset
		Group group = accessManager.getGroupByName(user.getClientId(), unitManagerGroupName);
		
		Set<WorkflowUser> result = new HashSet<WorkflowUser>();
		if ( group != null ) {
			
			// deep asks getUsers to include users of nested groups. Without it, subgroups are used
			// only when the group has no direct users.
			if ( deep )
			{
				// get all users
				Iterator<User> userIterator = accessManager.getUsers(group, true).iterator();
				while ( userIterator.hasNext() )
				{
					User currentUser = userIterator.next();
					result.add( new BsmWorkflowUser(currentUser) );
				} // End while()
			}
			else
			{
				// Find (direct) users of unitManagerGroup
				Iterator<User> userIterator = accessManager.getUsers(group, false).iterator();
				while ( userIterator.hasNext() )
				{
					User currentUser = userIterator.next();
					result.add( new BsmWorkflowUser(currentUser) );
				} // End while()
							
				// Fallback: if there are no direct users within unitManagerGroup, take the users of its sub-groups
				if ( result.size() < 1 )
				{
					// Check for sub-groups
					Iterator<Group> itGroup = accessManager.getGroups(group, false).iterator();
					while ( itGroup.hasNext() )
					{
						Group currentGroup = itGroup.next();
						// Find (direct) users of every sub-group
						Iterator<User> itUser = accessManager.getUsers(currentGroup, false).iterator();
						while ( itUser.hasNext() )
						{
							User currentUser = itUser.next();
							result.add( new BsmWorkflowUser(currentUser) );
						}
						
					} // End while()
				} // End if()

			} // End if()
		}
		else {
			// A missing group is not an error. It is logged and an empty set is returned.
			employeeDocument.getApplication()
				.log("Could not get unit managers for calling user '" + employeeDocument + "': Group '" + unitManagerGroupName + "' does not exist");
		}

		return result;
	} // End getUnitManagers()
	

	
} // UnitManagers
