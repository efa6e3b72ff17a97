package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class OccupationChartFilter extends Filter {
 		
	
	/**
	 * Constructor
	 */
	public OccupationChartFilter (Application application) {
		
		// Filters are attached to three document types: Job for Occupation and Employee, Employee
		// for CostCenter and Unit, and Project for Category and External.
		super (application);

		// Die folgenden Filter werden auf die Jobs gelegt
	  // ...Occupation
		FilterElement element = new FilterElement ("Occupation",
																						   "Occupation",
																						   (byte) 9,
																						   true);  
		addFilter ("Job", element);

		// ...Employee
		element = new FilterElement ("Employee",
			                           "Employee",
	           			               (byte) 9,
	           			               true);  
		addFilter ("Job", element);

  	// Die folgenden Filter werden auf die Employees gelegt
	  // ...CostCenter 
		element = new FilterElement ("CostCenter", 
																 "CostCenter", 
																 (byte) 9);
		addFilter ("Employee", element);

  	// Die folgenden Filter werden auf die Projects gelegt
	  // ...Category 
		element = new FilterElement ("Category", 
																 "CategoryProject", 
																 (byte) 9);
		addFilter ("Project", element);

  	// ...External
		element = new FilterElement ("External", 
																 "External", 
																 (byte) 9);
		addFilter ("Project", element);

  	// ...Unit der Mitarbeiter
		element = new FilterElement ("Unit", 
																 "Unit",
																 (byte) 9,
																 true);
		// Unit is filtered on the employee, not on the project as in the other chart filters.
		addFilter ("Employee", element);  
	}

}
