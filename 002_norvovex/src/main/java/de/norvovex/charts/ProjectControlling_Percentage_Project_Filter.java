/*
 * Sets up the input filters for the project percentage chart: Occupation and Employee on Job, Unit
 * and CostCenter on Employee, Category and External on Project, and a Start–End date pair on
 * WorkingTime.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

class ProjectControlling_Percentage_Project_Filter extends Filter {
    public ProjectControlling_Percentage_Project_Filter(Application application) {
        super(application);
        FilterElement fe = new FilterElement("Occupation", "Occupation", (byte) 9, true);
        addFilter("Job", fe);
        fe = new FilterElement("Employee", "Employee", (byte) 9, true);
        addFilter("Job", fe);        
        fe = new FilterElement("Unit", "Unit", (byte) 9, true);
        addFilter("Employee", fe);
        fe = new FilterElement("CostCenter", "CostCenter", (byte) 9);
        addFilter("Employee", fe);        
        fe = new FilterElement("Category", "CategoryProject", (byte) 9);
        addFilter("Project", fe);
        fe = new FilterElement("External", "External", (byte) 9);
        addFilter("Project", fe);
        // The End element is built first and passed into the Start element, which ties the two
        // together as one date range.
        FilterElement temp = new FilterElement("Date", "End", (byte) 3);
        fe = new FilterElement("Date", "Start", (byte) 5, (byte) 0, temp);
        addFilter("WorkingTime", fe);
    }
}
