/*
 * Declares the filter criteria for this chart: skills, unit and cost center narrow the Employee
 * set, while category and the external flag narrow the Project set. Each element pairs two names
 * with the same operator code.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class DetailedEmployeeCapacityChart_Employee_Filter extends Filter
{
	public DetailedEmployeeCapacityChart_Employee_Filter (Application application)
	{
		super (application);
		// Skills and Unit pass an extra true argument that the other three elements omit.
		FilterElement filterSkills = new FilterElement ("Skills", "Occupation",
														(byte) 9, true);
		addFilter ("Employee", filterSkills);
		FilterElement filterUnit = new FilterElement ("Unit", "Unit",
														(byte) 9, true);
		addFilter ("Employee", filterUnit);


		FilterElement filterCostCenter = new FilterElement ("CostCenter", "CostCenter",
														(byte) 9);
		addFilter ("Employee", filterCostCenter);

		FilterElement filterCategory = new FilterElement ("Category", "CategoryProject",
														(byte) 9);
		addFilter ("Project", filterCategory);
		FilterElement filterExternal = new FilterElement ("External", "External",
														(byte) 9);
		addFilter ("Project", filterExternal);
	}


}
