/*
 * Builds the "HR" module from four entity descriptors for employees, groups, units and profiles.
 * Each binds ProjectileBackend to a model, filter and resource class with five flags and a name.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.hr.Employee;
import de.norvovex.api.hr.EmployeeFilter;
import de.norvovex.api.hr.EmployeeResource;
import de.norvovex.api.hr.Group;
import de.norvovex.api.hr.GroupFilter;
import de.norvovex.api.hr.GroupResource;
import de.norvovex.api.hr.Profile;
import de.norvovex.api.hr.ProfileFilter;
import de.norvovex.api.hr.ProfileResource;
import de.norvovex.api.hr.Unit;
import de.norvovex.api.hr.UnitFilter;
import de.norvovex.api.hr.UnitResource;

/**
 * Module for HR.
 */
public class HRModule extends Module {
	
	/**
	 * Callers must handle NoSuchMethodException, a checked exception this constructor declares.
	 */
	public HRModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "HR";
		// Employee is the only entry here with all five flags true. Group, Unit and Profile share
		// the pattern true, false, true, false, false.
		entities.add ( new Entity ( ProjectileBackend.class, Employee.class, EmployeeFilter.class, EmployeeResource.class, true, true, true, true, true, "Employee" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Group.class, GroupFilter.class, GroupResource.class, true, false, true, false, false, "Group" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Unit.class, UnitFilter.class, UnitResource.class, true, false, true, false, false, "Unit" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Profile.class, ProfileFilter.class, ProfileResource.class, true, false, true, false, false, "Profile" ) );
	}

}
