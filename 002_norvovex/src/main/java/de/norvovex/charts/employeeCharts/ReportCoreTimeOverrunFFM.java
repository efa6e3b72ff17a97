package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 * Registers ReportCoreTimeOverrun with the processed CoreTime values for FFM.
 */
public class ReportCoreTimeOverrunFFM extends ReportCoreTimeOverrun {

	public ReportCoreTimeOverrunFFM() {
		super();
	}


	/**
	 * Constructor with recording of the application.
	 *
	 * @param application The application.
	 */
	public ReportCoreTimeOverrunFFM(
			Application application ) {
		// Passing true makes evaluate read the FFM core time fields and use the FFM document type.
		super( application, true );
	}

	/**
	 * Registers this chart.
	 */
	@Override
	public void registerChart() {
		// Registered under its own name so it appears beside the default core time report, not in
		// place of it.
		ChartRegistry.registerChart( "EmployeeChart", "PerformCoreTimeOverrunFFM",
				getClass() );
	}
}
