package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 * The utilization of the employees per project, run by "PerformProjectUtilizationChart": the
 * project utilization chart, drawn as its value based form draws it.
 */
public class ProjectUtilizationChart extends ProjectUtilizationValueBasedChart {

	public ProjectUtilizationChart() {
	}


	public ProjectUtilizationChart( final Application application ) {
		super( application );
	}


	/**
	 * Only the registration differs from the value based chart. It is registered under
	 * CapacityChart with its own perform name, and data and drawing are inherited unchanged.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "CapacityChart", "PerformProjectUtilizationChart", this.getClass() );
	}
}
