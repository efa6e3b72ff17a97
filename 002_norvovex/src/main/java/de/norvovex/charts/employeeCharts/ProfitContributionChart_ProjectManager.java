/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT_MANAGER to
 * ProfitContributionChart and registers under EmployeeChart as
 * PerformProfitContributionChart_ProjectManager.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class ProfitContributionChart_ProjectManager extends ProfitContributionChart
{

	public ProfitContributionChart_ProjectManager()
	{
	}

	
	public ProfitContributionChart_ProjectManager( Application application )
	{
		super(application, "SORT_PROJECT_MANAGER");
	}
	
	
	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart("EmployeeChart", "PerformProfitContributionChart_ProjectManager", getClass() );
	}

}
