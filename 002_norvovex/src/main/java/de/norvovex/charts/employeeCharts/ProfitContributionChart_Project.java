/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT to
 * ProfitContributionChart and registers itself under EmployeeChart as
 * PerformProfitContributionChart_Project.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class
	ProfitContributionChart_Project
		extends ProfitContributionChart
{
	public ProfitContributionChart_Project()
	{
	}

	public ProfitContributionChart_Project( Application application )
	{
		super( application, "SORT_PROJECT" );
	}

	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart( "EmployeeChart", "PerformProfitContributionChart_Project", getClass() );
	}
}
