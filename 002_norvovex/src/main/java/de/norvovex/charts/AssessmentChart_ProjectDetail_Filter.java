/*
 * Builds the filter used by the project detail chart: cost center, category, external and activity
 * filters on "Project", an employee filter on "Job", and a "Unit" filter. The two-argument
 * constructor decides which type the unit filter applies to, and the one-argument constructor
 * passes false.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class AssessmentChart_ProjectDetail_Filter extends Filter {


	public AssessmentChart_ProjectDetail_Filter( Application application) {
		this( application, false );
	}

	
	public AssessmentChart_ProjectDetail_Filter( Application application,
																							 boolean takeEmployeeUnit ) {
		super( application );
		
		FilterElement temp, element;
		
		element = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category", "CategoryProject", (byte)9 );
		addFilter( "Project", element );
		
		// When true, the unit filter is registered on "Employee"; when false, on "Project". The
		// element itself is the same in both cases.
		if ( takeEmployeeUnit ) {
			element = new FilterElement( "Unit", "Unit", (byte)9, true );
			addFilter( "Employee", element );
		} else {
			element = new FilterElement( "Unit", "Unit", (byte)9, true );
			addFilter( "Project", element );
		}
		
		element = new FilterElement( "External", "External", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Active", "Activity", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Employee", "Employee", (byte)9, true );
		addFilter( "Job", element );
	}
}
