/*
 * Defines a menu action that queries all documents of type Employee. It is registered as an
 * application component and takes its access key from the menu access manager under the name
 * AllEmployees. EmployeeArea fetches it by class and places it under its employees node.
 */
package de.norvovex.area.employee;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.gui.AbstractQueryAction;
import com.cyteto.v20.gui.access.MenuAccessManager;

public class AllEmployeesAction extends AbstractQueryAction implements ApplicationComponent {
    
	private static final String ICON = "person";
	private static final String NAME = "AllEmployees";
	
	public AllEmployeesAction( MenuAccessManager menuAccessManager ) { 
		super( EmployeeArea.EMPLOYEE_AREA_KEY, menuAccessManager.getAccessKey( NAME ), ICON );
	}

	@Override
	protected Query getQuery() throws Exception {
		return Query.create( true, "Employee" );
	}
	
    protected String getQueryName() {
        return NAME;
    }

	public String getName() {
		return NAME;
	}
    
}
