/*
 * Sets up the filter choices for an employee occupation chart. Its constructor registers filter
 * elements for Project documents (unit, cost center, external, category), for Job documents
 * (occupation, employee) and for time-tracking documents (a date range and the job).
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

import de.norvovex.pmkernel.DocumentType;

public class EmployeeOccupationChartFilter extends Filter {
	
	public EmployeeOccupationChartFilter( Application application ) {
		
		super( application );

		FilterElement element;
		
		element = new FilterElement( "Unit", "Unit", (byte) 9, true );
		addFilter( "Project", element );
		
		element = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "External", "External", (byte) 9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category", "CategoryProject", (byte) 9 );
		addFilter( "Project", element );

		element = new FilterElement( "Occupation", "Occupation", (byte) 9, true );
		addFilter( "Job", element );
		
		element = new FilterElement( "Employee", "Employee", (byte) 9, true );
		addFilter( "Job", element );
		
		FilterElement temp;
		
		// The End element is built first and nested into the Start element, so that both bounds of
		// the Date filter form one element.
		temp = new FilterElement( "Date", "End", (byte) 3 );
		element = new FilterElement( "Date", "Start", (byte) 5, (byte) 0, temp );
		addFilter( DocumentType.TIME_TRACKING, element );

		element = new FilterElement( "Job", "Job", (byte) 9 );
		addFilter( DocumentType.TIME_TRACKING, element );
		
	}

}
