/*
 * Defines the drill tree node for the employee dimension, shown with the person icon, captioned
 * Employees and guarded by the employees access key.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class EmployeesNode extends ProjectileDimensionNode {
	
	
	public EmployeesNode( Application application, AreaNode parent ) {
		super( application, parent, "employees",
				"person", new LocalizedString( "Document", "Employees" ), 
				ProjectileDrillAcl.EMPLOYEES, ProjectileDrillDimension.EMPLOYEE );
	}


}
