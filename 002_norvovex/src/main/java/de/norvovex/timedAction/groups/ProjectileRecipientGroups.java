/*
 * Exposes organisational units as recipient groups for timed actions. getGroups lists every Unit
 * document by name, and getUsers resolves one unit back to the users of its member employees. Both
 * methods read through the stored application.
 */
package de.norvovex.timedAction.groups;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.timedaction.impl.TimedActionsRecipientGroups;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.UnitLink;
import de.norvovex.entity.entities.UnitSnapshot;
import de.norvovex.entity.link.UnitLinkImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes care of assigning users to groups if needed in a TimedAction.
 */
public class ProjectileRecipientGroups implements TimedActionsRecipientGroups, ApplicationComponent {
	
	/**
	 * Set once by the constructor; every query and snapshot below goes through it.
	 */
	public Application application;

	public ProjectileRecipientGroups(Application application) {
		this.application = application;
	}

	@Override
	public Collection<String> getGroups() {

		// List all units
		List<String> groups = new ArrayList<String>();
		// Results come back in ascending order of the Unit field, so the group list follows that
		// order.
		Query query = Query.create(true, "Unit");
		query.ascend("Unit");
		for( Document document: application.perform(query) ) {
			String unit = document.stringValue("Unit");
			// Each entry carries the prefix "Unit: ", so a unit named Sales yields "Unit: Sales".
			groups.add("Unit: " + unit);
		}

		return groups;

	}

	public Collection<? extends User> getUsers(String groupType, String groupName) {
		Set<User> users = new HashSet<User>();
		// Only the type Unit is handled, and any other type returns an empty set. groupType must
		// not be null, because equals is called on it.
		if( groupType.equals("Unit") ) {
			UnitLink unitLink = new UnitLinkImpl( application.getClientId(), groupName );
			UnitSnapshot unit = unitLink.snapshot( application );
			// A unit name with no snapshot leaves the result empty.
			if( unit != null ) {
				for( EmployeeLink employeeLink:
						unit.getMembers(true, application) ) {
					EmployeeSnapshot employee = employeeLink.snapshot(application);
					if( employee != null) {
						// Members without an employee snapshot are skipped, and the HashSet keeps
						// a user reached twice only once.
						users.add( employee.getUser() );
					}
				}
			}
		}
		return users;
	}

}
