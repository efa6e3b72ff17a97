package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 * Same as EmployeeOccupation_Overview, but without the indicator line.
 * 
 */
public class EmployeeOccupation_Reduced extends EmployeeOccupation_Overview {

	public EmployeeOccupation_Reduced() {

	}

	/**
	 * Registers under its own chart name so it appears separately from the overview chart.
	 */
	public EmployeeOccupation_Reduced(Application application) {
		super(application, "EmployeeOccupation_Reduced");

		// Override the value set by the parent constructor:
		showIndicatorLines = false;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "PerformEmployeeOccupation_Reduced", getClass());
	}
}
