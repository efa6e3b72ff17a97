/*
 * Sets the criteria that ChartInputDataFilter applies to this chart's source data: receipts are
 * limited by Date between the Start and End parameters, and projects by cost center, category,
 * unit and activity parameters.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class AssessmentChart_UsageStatement_Filter extends Filter {
	public AssessmentChart_UsageStatement_Filter(Application application) {
		super(application);
		FilterElement temp = null;
		FilterElement element = null;
		temp = new FilterElement("Date", "End", (byte) 3);
		// The End element is nested inside the Start element, so both dates act on one Date
		// criterion.
		element = new FilterElement("Date", "Start", (byte) 5, (byte) 0, temp);
		addFilter("Receipt", element);
		element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Project", element);
		element = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", element);		
		element = new FilterElement("Unit", "Unit", (byte) 9, true);
		addFilter("Project", element);
		element = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", element);
	}
}
