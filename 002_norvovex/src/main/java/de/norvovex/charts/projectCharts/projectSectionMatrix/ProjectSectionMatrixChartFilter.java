/*
 * Builds the project section matrix chart's filter by registering FilterElement conditions under
 * the "Project" group of the Filter base class. The constructor does all the work. One composite
 * element groups three nested date conditions. Each remaining element pairs one project field with
 * a second name and the code 9.
 */
package de.norvovex.charts.projectCharts.projectSectionMatrix;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 *         Contains filter options for the chart.
 *
 */

class ProjectSectionMatrixChartFilter extends Filter {

	
	public ProjectSectionMatrixChartFilter ( Application application ) {
		
		
		super ( application );
		
		
		// Filter for start and end within date range
		
		Vector<FilterElement> times = new Vector<FilterElement>();
			
		// Each date condition is built inner-first: temp holds the "End" comparison and becomes
		// the last argument of the "Start" element, so temp is reassigned before each outer
		// element.
		FilterElement temp = new FilterElement ("ProjectBeginDatePlanning",
				"End",
				(byte) 3 );
		
		// The first two conditions test ProjectBeginDatePlanning and then ProjectEndDatePlanning
		// against "Start" with code 5 and "End" with code 3.
		FilterElement element = new FilterElement ("ProjectBeginDatePlanning",
				"Start",
				(byte) 5,
				(byte) 0,
				temp );
		
		times.addElement ( element );
		
		temp = new FilterElement ("ProjectEndDatePlanning",
				"End",
				(byte) 3 );
		
		element = new FilterElement ("ProjectEndDatePlanning",
				"Start",
				(byte) 5,
				(byte) 0,
				temp );
		
		times.addElement ( element );
		
		temp = new FilterElement ("ProjectEndDatePlanning",
				"End",
				(byte) 5 );
		
		// Unlike the first two, this pairs ProjectBeginDatePlanning with "Start" and
		// ProjectEndDatePlanning with "End", and swaps the codes to 3 and 5.
		element = new FilterElement ("ProjectBeginDatePlanning",
				"Start",
				(byte) 3,
				(byte) 0,
				temp );		
		
		times.addElement ( element );		
		
		// The three conditions become children of one element with an empty field name, a null
		// Value and codes -1 and 1, so they are registered as a single entry.
		element = new FilterElement ( "",
				( Value ) null,
				(byte) -1,
				(byte) 1,
				times );		
		
		addFilter ( "Project", element );
		
		
		
		// ProjectManagers, Unit and Customer take a trailing true; every later field uses the
		// three-argument form without it.
		element = new FilterElement ("ProjectManagers",
									 "Employee",
		                             (byte) 9,
		                             true );
		
		addFilter ( "Project", element );
		
		
		element = new FilterElement ( "Unit",
									  "Unit",
		                              (byte) 9,
		                              true );
		
		addFilter ("Project", element );
		
		
		element = new FilterElement ("Customer",
									 "Customer",
									 (byte) 9,
									 true );
		
		addFilter ( "Project", element );
		
		
		
		element = new FilterElement ("CostCenter",
									 "CostCenter",
									 (byte) 9 );
		
		addFilter ( "Project", element );

		
		element = new FilterElement ( "Category",
		                              "CategoryProject",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
		
		
		element = new FilterElement ( "Active",
		                              "Activity",
		                              (byte) 9 );
		
		addFilter ( "Project", element );

		
		element = new FilterElement ( "Priority",
		                              "Priority",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
		
		element = new FilterElement ( "External",
		                              "External",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
		
		element = new FilterElement ( "Category2",
		                              "Category2",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
		
		element = new FilterElement ( "Category3",
		                              "Category3",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
		
		element = new FilterElement ("Category4",
		                             "Category4",
		                             (byte) 9 );
		
		addFilter ( "Project", element );
		
		element = new FilterElement ( "Category5",
		                              "Category5",
		                              (byte) 9 );
		
		addFilter ( "Project", element );
	}
}
