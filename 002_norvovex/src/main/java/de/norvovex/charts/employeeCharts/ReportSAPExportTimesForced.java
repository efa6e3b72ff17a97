/*
 * Registers the export chart as a separately named variant whose constructor passes its own name
 * to the parent, which turns forced export on.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

public class ReportSAPExportTimesForced extends ReportSAPExportTimes {


	public ReportSAPExportTimesForced() {
		
	}

	public ReportSAPExportTimesForced ( Application application ) {
		super( application, "ReportSAPExportTimesForced" );
	}

	@Override
	public void registerChart () {
		ChartRegistry.registerChart( "EmployeeChart",
				"PerformReportSAPExportTimesForced", this.getClass () );
	}
}
