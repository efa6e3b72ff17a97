/*
 * Registers two filter elements, Unit and CostCenter, under the Employee key of a chart filter
 * when it is constructed.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class MonthlyHolidayFilter extends Filter {


	
	public MonthlyHolidayFilter(Application application) {
		super(application);
		
		FilterElement element = new FilterElement("Unit", "Unit", (byte) 9, true);
		addFilter("Employee", element);

		// The element variable is reused here because the Unit element has already been passed to
		// addFilter.
		element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Employee", element);
		
	}
}
