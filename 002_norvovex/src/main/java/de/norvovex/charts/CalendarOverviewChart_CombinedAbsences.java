/*
 * Calendar overview chart that sets the inherited combineAbsences flag and registers under its own
 * name.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ImageOnlyChart;

public class CalendarOverviewChart_CombinedAbsences extends CalendarOverviewChart implements ImageOnlyChart {

    public CalendarOverviewChart_CombinedAbsences() {
        super();
    }

	public CalendarOverviewChart_CombinedAbsences( Application application ) {
	    super( application, "CalendarOverviewChart_CombinedAbsences" );
	    combineAbsences = true;
	}

	/**
	 * The same class is registered twice, once for CapacityChart and once for EmployeeChart.
	 */
	public void registerChart(){
        ChartRegistry.registerChart( "CapacityChart",  "PerformCalendarOverviewChart_CombinedAbsences", this.getClass() );
        ChartRegistry.registerChart( "EmployeeChart",  "PerformCalendarOverviewChart_CombinedAbsences", this.getClass() );
	}
}
