/*
 * Builds the project filter for the order charts, registering every element for the Project
 * document type. The first element wraps three date conditions, each comparing planned begin or
 * end dates with the Start parameter and nesting a comparison with the End parameter. The other
 * elements each tie one project field to a chart parameter: customer, unit, external, cost center,
 * category, activity and priority.
 */
package de.norvovex.charts.orderCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

public class OrderChartFilter extends Filter
{
	
	/**
	 * erzeugt einen Projekt-Filter für die Auftrags-Charts
	 */
	
	public OrderChartFilter( Application app )
	{
		super( app );

		// Start- und Enddatum
		Vector oredFilters = new Vector();
		
		// Each nested element compares a field with End and is attached to an outer element that
		// compares a field with Start. The third pair mixes ProjectBeginDatePlanning with
		// ProjectEndDatePlanning.
		FilterElement subFilterRight = new FilterElement( "ProjectBeginDatePlanning", "End", ( byte ) 3 );
		FilterElement rightFilter = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte ) 5, ( byte ) 0, subFilterRight );
		
		oredFilters.addElement( rightFilter );
				
		subFilterRight = new FilterElement( "ProjectEndDatePlanning", "End", ( byte ) 3 );
		rightFilter = new FilterElement( "ProjectEndDatePlanning", "Start", ( byte ) 5, ( byte ) 0, subFilterRight );
		oredFilters.addElement( rightFilter );

		subFilterRight = new FilterElement( "ProjectEndDatePlanning", "End", ( byte ) 5 );
		rightFilter = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte ) 3, ( byte ) 0, subFilterRight );

		oredFilters.addElement( rightFilter );
				
		// A wrapper with an empty field name and a null value, whose only content is the three
		// date conditions.
		FilterElement timeFilter = new FilterElement( "", (Value)null, ( byte )-1, ( byte )1, oredFilters );

		addFilter( "Project", timeFilter );
		
		// Customer and Unit pass an extra true argument that the other field elements do not pass.
		FilterElement customerFilter = new FilterElement( "Customer", "Customer", ( byte ) 9, true );
		addFilter( "Project", customerFilter );

		FilterElement unitFilter = new FilterElement( "Unit", "Unit", ( byte ) 9, true );
		addFilter( "Project", unitFilter );

		FilterElement externalFilter = new FilterElement( "External", "External", ( byte ) 9 );
		addFilter( "Project", externalFilter );

		FilterElement costCenterFilter = new FilterElement( "CostCenter", "CostCenter", ( byte ) 9 );
		addFilter( "Project", costCenterFilter );

		FilterElement categoryFilter = new FilterElement( "Category", "CategoryProject", ( byte ) 9 );
		addFilter( "Project", categoryFilter );
		
		// The project's Active field is bound to the "Activity" parameter. It is the same field
		// that AssumedOffers_Overview.evaluate compares with "Active".
		FilterElement statusFilter = new FilterElement( "Active", "Activity", ( byte ) 9 );
		addFilter( "Project", statusFilter );
		
		FilterElement priorityFilter = new FilterElement( "Priority", "Priority", ( byte ) 9 );
		addFilter( "Project", priorityFilter );
		
	}
}
