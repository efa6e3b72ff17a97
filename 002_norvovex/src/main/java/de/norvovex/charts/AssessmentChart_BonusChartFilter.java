/*
 * Builds a chart filter whose constructor registers a fixed set of field filters, each pairing a
 * field name with a second string, against the "Project" document type. It first assembles three
 * compound elements over the planning begin and end dates, each an outer "Start" element that
 * wraps an inner "End" element. These are gathered in a vector and handed to one grouping element.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

/**
 * Only the constructor is defined, so every filter element is fixed when the object is created and
 * depends on nothing but the application passed in.
 */
class AssessmentChart_BonusChartFilter extends Filter {
	
	
	public AssessmentChart_BonusChartFilter( Application application ) {
		super( application );
		
		FilterElement temp, element;
		Vector times;
		
		times = new Vector();
		
		// The inner element is passed as the last argument of the outer one, so the outer element
		// must be built after it.
		temp = new FilterElement( "ProjectBeginDatePlanning", "End", (byte)3 );
		element = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)5, (byte)0, temp );
		times.addElement( element );
		
		temp = new FilterElement( "ProjectEndDatePlanning", "End", (byte)3 );
		element = new FilterElement( "ProjectEndDatePlanning", "Start", (byte)5, (byte)0, temp );
		times.addElement( element );
		
		temp = new FilterElement( "ProjectEndDatePlanning", "End", (byte)5 );
		element = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)3, (byte)0, temp );
		times.addElement( element );
		
		element = new FilterElement( "", (Value)null, (byte)-1, (byte)1, times );
		
		// This element and the one for "Unit" pass an extra true flag that the other project
		// filters omit.
		element = new FilterElement( "ProjectManagers", "Employee", (byte)9, 
													true );
		addFilter( "Project", element );
		
		element = new FilterElement( "Unit", "Unit", (byte)9, true );
		addFilter( "Project", element );
		
		element = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category", "CategoryProject", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category2", "Category2", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category3", "Category3", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category4", "Category4", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Category5", "Category5", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Active", "Activity", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "Priority", "Priority", (byte)9 );
		addFilter( "Project", element );
		
		element = new FilterElement( "External", "External", (byte)9 );
		addFilter( "Project", element );
		
	}


}
