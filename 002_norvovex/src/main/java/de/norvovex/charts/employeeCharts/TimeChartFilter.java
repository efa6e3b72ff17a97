package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;

/**
 * Filter of the time charts: employees by cost center, and the chosen unit either on the
 * employees (takeEmployeeUnit) or on the projects.
 */
public class TimeChartFilter extends Filter {

   public TimeChartFilter( Application application, boolean takeEmployeeUnit ) {
      super( application );

      // The unit filter sits on the employees or on the projects, never on both; the cost center
      // filter always applies to the employees.
      if ( takeEmployeeUnit ) {
         addFilter( "Employee", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
      }
      else {
         addFilter( "Project", new FilterElement( "Unit", "Unit", (byte) 9 ) );
      }
      addFilter( "Employee", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
   }

}
