/*
 * Builds a chart filter whose constructor registers eleven filter elements, all under the
 * "Project" key, each made from two names and the same byte code.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

/**
 * Project: Projectile
 * Filter for orders.
 */
public class OrderChartFilter extends Filter {
  
  public OrderChartFilter(Application application) {
    super(application);
    
    // Project
    FilterElement fe = new FilterElement("Customer", "Customer", (byte) 9, true);
    // Only the Customer and Unit elements get the extra true argument; the other nine use the
    // three-argument constructor. Reusing fe works because each element is passed to addFilter
    // before fe is reassigned.
    addFilter("Project", fe);
    fe = new FilterElement("Unit", "Unit", (byte) 9, true);
    addFilter("Project", fe);
    fe = new FilterElement("CostCenter", "CostCenter", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category", "CategoryProject", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Active", "Activity", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Priority", "Priority", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("External", "External", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category2", "Category2", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category3", "Category3", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category4", "Category4", (byte) 9);
    addFilter("Project", fe);
    fe = new FilterElement("Category5", "Category5", (byte) 9);
    addFilter("Project", fe);
  }

}
