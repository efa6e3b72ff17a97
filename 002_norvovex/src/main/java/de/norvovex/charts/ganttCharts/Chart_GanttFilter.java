/*
 * Declares the filter criteria for the Gantt chart's input data. All thirteen elements are
 * attached to the "Project" document type, and each pairs a project field with a document type or
 * collection name and the code (byte) 9. Chart_Gantt3 passes an instance to its
 * ChartInputDataFilter.
 */
package de.norvovex.charts.ganttCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class Chart_GanttFilter extends Filter {

	public Chart_GanttFilter(Application application) {
		super(application);
		
		FilterElement filterElement = null;
		
		// ProjectManagers, Unit, Customer and Milestones use the four-argument form with true; the
		// other nine elements use the three-argument form.
		filterElement = new FilterElement("ProjectManagers", "Employee", (byte) 9, true);
		addFilter("Project", filterElement);
		
		filterElement = new FilterElement("Unit", "Unit", (byte) 9, true);
		addFilter("Project", filterElement);
				
		filterElement = new FilterElement("Customer", "Customer", (byte) 9, true);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("CostCenter", "CostCenter", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Category", "CategoryProject", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Active", "Activity", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Priority", "Priority", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("External", "External", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Category2", "Category2", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Category3", "Category3", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Category4", "Category4", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Category5", "Category5", (byte) 9);
		addFilter("Project", filterElement);

		filterElement = new FilterElement("Milestones", "Milestone", (byte) 9, true);
		addFilter("Project", filterElement);
	}

}
