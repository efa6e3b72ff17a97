/*
 * Registers a multi-matrix report under its own name with a separate MultiMatrixChart action; all
 * other behaviour comes from Report_MultiMatrix.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class Report_MultiMatrixCostUnitResponsible 
		extends Report_MultiMatrix {
	
	public static final String NAME = "Report_MultiMatrixCostUnitResponsible";
	
	public Report_MultiMatrixCostUnitResponsible() {
	}
	
	public Report_MultiMatrixCostUnitResponsible(Application application) {
		super(application, "Report_MultiMatrixCostUnitResponsible");
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("MultiMatrixChart", 
				"PerformMultiMatrixCostUnitResponsible", this.getClass());
	}
}
