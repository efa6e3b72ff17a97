/*
 * Declares the filter fields offered for profit contribution charts by adding FilterElements under
 * the Job, Employee and Project groups through addFilter. Occupation and Employee on Job and Unit
 * on Employee are built with an extra true flag, while the other single fields are not.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

public class ProfitContributionFilter extends Filter {

	public ProfitContributionFilter(Application application)
	{
		super(application);
		FilterElement e;
		
		e = new FilterElement( "Occupation", "Occupation", (byte) 9, true );
		addFilter( "Job", e );
		e = new FilterElement( "Employee", "Employee", (byte) 9, true );
		addFilter( "Job", e );

		// project planning period overlaps the selected time frame
		Vector times = new Vector();
		// Each pair chains an End element onto a Start element. The first pair uses the begin date
		// for both and the second the end date for both, while the third compares the begin date
		// with Start and the end date with End.
		FilterElement f3 = new FilterElement( "ProjectBeginDatePlanning", "End", (byte) 3 );
		FilterElement f2 = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte) 5, (byte) 0, f3 );
		times.addElement( f2 );
		f3 = new FilterElement( "ProjectEndDatePlanning", "End", (byte) 3 );
		f2 = new FilterElement( "ProjectEndDatePlanning", "Start", (byte) 5, (byte) 0, f3 );
		times.addElement( f2 );
		f3 = new FilterElement( "ProjectEndDatePlanning", "End", (byte) 5 );
		f2 = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte) 3, (byte) 0, f3 );
		times.addElement( f2 );
		// The three pairs are wrapped in one element with an empty field name and a null value, so
		// they reach Project as a single filter entry.
		FilterElement f1 = new FilterElement( "", (Value) null, (byte) -1, (byte) 1, times );
		addFilter( "Project", f1 );

		e = new FilterElement( "Unit", "Unit", (byte) 9, true );
		addFilter( "Employee", e );
		e = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
		addFilter( "Employee", e );
		e = new FilterElement( "Category", "CategoryProject", (byte) 9 );
		addFilter( "Project", e );
		e = new FilterElement( "External", "External", (byte) 9 );
		addFilter( "Project", e );
	}
}
