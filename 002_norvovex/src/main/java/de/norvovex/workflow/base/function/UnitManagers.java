/*
 * Finds the unit managers for the calling user. The caller is remapped to an employee document,
 * and Employee derives the unit managers group name from that document's link. The members of that
 * group are then wrapped as BsmWorkflowUser voters. A missing group is logged and yields an empty
 * set rather than an error.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.project.Employee;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/** Get the unit managers of the calling user.
 */
public class UnitManagers {
	private static Logger logger = Logger.getLogger("bsm.workflow");

	/** @param deep
	 *      true if the unit managers of sub units have to be added, too. */
	public static Set getUnitManagers(
			WorkflowUser caller, AccessManager accessManager,
			DirectoryService directoryService, boolean deep) {

		User user = (User) caller.getRealUser();
		Document employeeDocument = directoryService.remapUser(user);
		Application application = employeeDocument.getApplication();

		String unitManagerGroupName = Employee.getUnitManagersGroupName(application, employeeDocument.createDocumentLink());
		// The group is looked up by name within the caller's client.
		Group unitManagerGroup
		= accessManager.getGroupByName(user.getClientId(), unitManagerGroupName);

		// Add the unit managers allowed to vote
		Set result = new HashSet();
		if ( unitManagerGroup != null ) {

			// Deep mode passes true to getUsers, which per the deep parameter adds the managers of
			// sub units as well.
			if ( deep ) {
				for (
						Iterator i = accessManager.getUsers(
								unitManagerGroup, true).iterator();
						i.hasNext();
						) {

					User currentUser = ( User )i.next();
					result.add( new BsmWorkflowUser( currentUser ) );

				}
			}
			else {
				for (
						Iterator i = accessManager.getUsers(
								unitManagerGroup, false).iterator();
						i.hasNext();
						) {

					User currentUser = ( User )i.next();
					result.add( new BsmWorkflowUser( currentUser ) );

				}
				// This fallback applies only in shallow mode. When the group has no direct users,
				// the direct users of its direct sub groups vote instead, one level down only. For
				// example, an empty group with sub groups A and B yields the direct users of A and
				// B.
				if(result.size() < 1){
					// no direct members: let the users of the direct sub groups vote
					for(Iterator itGroup = accessManager.getGroups(unitManagerGroup, false).iterator(); itGroup.hasNext();){
						Group group = (Group) itGroup.next();
						for(Iterator itUser = accessManager.getUsers(group, false).iterator(); itUser.hasNext();){
							User currentUser = (User) itUser.next();
							result.add( new BsmWorkflowUser( currentUser ) );
						}
					}
				}
			}

		} else {
			// Logs through the same application read from the employee document above; the caller
			// still gets the empty set.
			employeeDocument.getApplication().log( "Could not get unit managers for calling user '" +
					employeeDocument + "': Group '" +
					unitManagerGroupName + "' does not exist");
		}

		return result;
	}
}
