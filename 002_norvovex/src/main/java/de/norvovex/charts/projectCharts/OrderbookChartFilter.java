/*
 * Declares the Project fields by which the order book's input projects can be filtered. Each
 * element pairs a Project field with a second name and is added under "Project", the key whose
 * filtered collection OrderbookChart reads as its project selection.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class OrderbookChartFilter extends Filter {
  public OrderbookChartFilter( Application application ) {
    super( application );

    FilterElement element;
    // Twelve elements are added, all with the byte code 9; only ProjectManagers, Unit and Customer
    // pass the extra true argument.
    element = new FilterElement( "ProjectManagers", "Employee", (byte) 9, true );
    addFilter("Project", element);
    element = new FilterElement( "Unit", "Unit", (byte) 9, true );
    addFilter("Project", element);
    element = new FilterElement( "Customer", "Customer", (byte) 9, true );
    addFilter("Project", element);
    element = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
    addFilter("Project", element);
    element = new FilterElement( "Category", "CategoryProject", (byte) 9 );
    addFilter("Project", element);
    element = new FilterElement( "Active", "Activity", (byte) 9 );
    addFilter("Project", element);
    element = new FilterElement( "Priority", "Priority", (byte) 9 );
    addFilter("Project", element);
    element = new FilterElement( "External", "External", (byte) 9 );
    addFilter("Project", element);

    element = new FilterElement( "Category2", "Category2", (byte) 9 );
    addFilter("Project", element);

    element = new FilterElement( "Category3", "Category3", (byte) 9 );
    addFilter("Project", element);

    element = new FilterElement( "Category4", "Category4", (byte) 9 );
    addFilter("Project", element);

    element = new FilterElement( "Category5", "Category5", (byte) 9 );
    addFilter("Project", element);
  }
}
