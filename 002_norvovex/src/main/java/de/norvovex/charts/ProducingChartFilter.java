/*
 * Builds a filter whose constructor registers elements under three keys: one for "Employee", four
 * or five for "Project" and two for "Job".
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Filter for plans.
 */
public class ProducingChartFilter extends Filter {
  
  public ProducingChartFilter(Application application) {
    super(application);
    
    FilterElement fe;

    // Filter Employee
    fe = new FilterElement("Unit", "Unit", (byte) 9, true);
    // The Unit element here and the two Job elements are built with the extra true argument; the
    // Project elements are not.
    addFilter("Employee", fe);
    
    // Filter Project
    fe = new FilterElement("CostCenter", "CostCenter", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category", "CategoryProject", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("External", "External", (byte) 9);
    addFilter("Project", fe);

    DocumentTemplate prjTmpl = application.getTemplate("Default", "Project");
    // The ProductionEffort element is added only when the "Default" Project template defines that
    // value, so the filter's element set depends on the configured template.
    if (prjTmpl.hasValue("ProductionEffort")) {
      fe = new FilterElement("ProductionEffort", "ProductionEffort", (byte) 9);
      addFilter("Project", fe);
    }
    
    // Filter Activities
    fe = new FilterElement("Active", "RelevantProjectActivities", (byte) 9);
    addFilter("Project", fe);
    
    // Filter Job
    fe = new FilterElement("Occupation", "Occupation", (byte) 9, true);
    addFilter("Job", fe);
    fe = new FilterElement("Employee", "Employee", (byte) 9, true);
    addFilter("Job", fe);
  }

}
