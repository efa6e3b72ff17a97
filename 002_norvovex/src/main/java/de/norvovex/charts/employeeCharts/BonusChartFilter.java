/*
 * Sets up a chart filter of ten elements, all added under the Project group. Each element is built
 * from two names and the same byte code. Only the first element, for Unit, gets the extra true
 * argument. The others cover cost center, five category fields, activity, priority and the
 * external flag.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

public class BonusChartFilter extends Filter {

  public BonusChartFilter( Application application ) {
    super( application );
    FilterElement element = new FilterElement( "Unit", "Unit", (byte) 9, true );
    addFilter( "Project", element );
    element = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category", "CategoryProject", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category2", "Category2", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category3", "Category3", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category4", "Category4", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category5", "Category5", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Active", "Activity", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "Priority", "Priority", (byte) 9 );
    addFilter( "Project", element );
    element = new FilterElement( "External", "External", (byte) 9 );
    addFilter( "Project", element );
  }
}
