/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT_CATEGORY to
 * ProfitContributionChart and registers under EmployeeChart as
 * PerformProfitContributionChart_ProjectCategory.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class ProfitContributionChart_ProjectCategory extends ProfitContributionChart
{

	public ProfitContributionChart_ProjectCategory()
	{
	}

	
	public ProfitContributionChart_ProjectCategory( Application application )
	{
		super(application, "SORT_PROJECT_CATEGORY");
	}
	
	
	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart( "EmployeeChart", "PerformProfitContributionChart_ProjectCategory", getClass() );
	}

}
