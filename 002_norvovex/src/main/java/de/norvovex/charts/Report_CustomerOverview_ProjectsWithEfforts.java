/*
 * Variant of the customer overview with the effort table switched on: it passes true for the
 * effort flag and registers under its own chart name.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class Report_CustomerOverview_ProjectsWithEfforts extends Report_CustomerOverview_Projects {
	
	public Report_CustomerOverview_ProjectsWithEfforts() {
	}
	
	public Report_CustomerOverview_ProjectsWithEfforts( Application application ) {
		super(application, true);
	}
	
	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "OrderChart", "PerformReport_TeamCustomers", getClass() );
	}
	
}
