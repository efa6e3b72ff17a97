/*
 * Builds a chart filter whose constructor registers eleven elements, all under the "Project"
 * document type. Each element pairs a field name with a type name and passes the same byte 9. Only
 * the first three elements also pass true as a fourth argument.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

/**
 * Filter for the customer effort chart.
 *
 */
public class CustomerEffortFilter extends Filter {


    /**
     * Constructor.
     *
     * @param application Application
     */
    public CustomerEffortFilter(Application application) {
        super(application);

        FilterElement element = new FilterElement("ProjectManagers", "Employee", (byte) 9, true);
        // The single element variable is reassigned after each addFilter call, so each call
        // receives its own new instance.
        addFilter("Project", element);
        element = new FilterElement("Unit", "Unit", (byte) 9, true);
        addFilter("Project", element);
        element = new FilterElement("Customer", "Customer", (byte) 9, true);
        addFilter("Project", element);
        // From this element on, the three-argument constructor is used, so the true flag given to
        // the first three is not passed.
        element = new FilterElement("Category", "CategoryProject", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Active", "Activity", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Priority", "Priority", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("External", "External", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Category2", "Category2", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Category3", "Category3", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Category4", "Category4", (byte) 9);
        addFilter("Project", element);
        element = new FilterElement("Category5", "Category5", (byte) 9);
        addFilter("Project", element);
    }
}
