/*
 * Defines filter criteria for projects (customer, cost center, project category, unit) and for
 * time-tracking records (a date range and the job). Each element is attached to its document type
 * through addFilter in the constructor.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

import de.norvovex.pmkernel.DocumentType;

class BilledTimeChartFilter extends Filter {

	public BilledTimeChartFilter(Application application) {
		super(application);

		FilterElement element = new FilterElement("Customer", "Customer",
				(byte) 9, true);
		addFilter("Project", element);

		element = new FilterElement("CostCenter", "CostCenter",
				(byte) 9);
		addFilter("Project", element);

		element = new FilterElement("Category", "CategoryProject",
				(byte) 9);
		addFilter("Project", element);

		element = new FilterElement("Unit", "Unit", (byte) 9, true);
		addFilter("Project", element);

		// The End element is never added on its own; it is passed into the Start element, so both
		// dates form one criterion.
		FilterElement temp = new FilterElement("Date", "End",
				(byte) 3);
		element = new FilterElement("Date", "Start",
				(byte) 5, (byte) 0, temp);
		addFilter(DocumentType.TIME_TRACKING, element);

		element = new FilterElement("Job", "Job", (byte) 9, true);
		addFilter(DocumentType.TIME_TRACKING, element);

	}

}
