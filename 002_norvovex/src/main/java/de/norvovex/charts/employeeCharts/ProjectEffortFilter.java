/*
 * Registers the Project fields that project effort charts can filter on: cost center, five
 * category fields, activity, priority and the external flag, each built with byte 9 and no extra
 * flag. The two names given to each element match except for Category, paired with
 * CategoryProject, and Active, paired with Activity.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class
	ProjectEffortFilter
		extends Filter
{
	public ProjectEffortFilter( final Application application )
	{
		super(application);
		FilterElement e;

		e = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Category", "CategoryProject", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Category2", "Category2", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Category3", "Category3", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Category4", "Category4", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Category5", "Category5", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Active", "Activity", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "Priority", "Priority", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "External", "External", (byte) 9 );
		addFilter( "Project", e );
	}
}
