/*
 * Sets up the project criteria for the capacity chart's ChartInputDataFilter. The constructor
 * registers Active, Category, External and Customer filter elements under "Project", all with code
 * 9.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class DetailedEmployeeCapacityChart_Project_Filter extends Filter {
	public DetailedEmployeeCapacityChart_Project_Filter(Application application) {
		super(application);
		FilterElement element;
		element = new FilterElement("Active", "RelevantProjectActivities", (byte) 9);
		addFilter("Project", element);

		element = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", element);

		element = new FilterElement("External", "External", (byte) 9);
		addFilter("Project", element);

		// Customer is the only element that passes the extra true argument.
		element = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", element);
	}
}
