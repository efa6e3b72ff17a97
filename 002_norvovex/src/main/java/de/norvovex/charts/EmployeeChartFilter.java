/*
 * Builds the filter definition for EmployeeChart and registers the same elements as
 * EmployeeCapacityChartFilter, but is public. The constructor only calls addFilter for the Job,
 * Employee and Project document types. Three planning-date tests against the Start and End
 * parameters are gathered in a vector and registered on Job as one combined element. Field
 * elements follow for occupation and employee on Job, unit and cost center on Employee, and
 * category and the external flag on Project.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

/**
 * Filter for {@link EmployeeChart}
 */
public class EmployeeChartFilter extends Filter {

   public EmployeeChartFilter (Application application) {
      super (application);

      FilterElement temp;
      FilterElement element;

      // Each entry tests a planning date against Start and nests a test against End.
      java.util.Vector times = new java.util.Vector();

      temp = new FilterElement ("BeginDatePlanning", "End", (byte) 3);
      element = new FilterElement ("BeginDatePlanning", "Start", (byte) 5, (byte) 0, temp);

      times.addElement (element);

      temp = new FilterElement ("EndDatePlanning", "End", (byte) 3);
      element = new FilterElement ("EndDatePlanning", "Start", (byte) 5, (byte) 0, temp);

      times.addElement (element);

      temp = new FilterElement ("EndDatePlanning", "End", (byte) 5);
      element = new FilterElement ("BeginDatePlanning", "Start", (byte) 3, (byte) 0, temp);

      times.addElement (element);

      // This element names no field and holds no value; it only groups the three date entries.
      element = new FilterElement ("", (Value) null, (byte) -1, (byte) 1, times);
      addFilter ("Job", element);

      element = new FilterElement ("Occupation", "Occupation", (byte) 9, true);
      addFilter ("Job", element);

      element = new FilterElement ("Employee", "Employee", (byte) 9, true);
      addFilter ("Job", element);

      element = new FilterElement ("Unit", "Unit", (byte) 9, true);
      addFilter ("Employee", element);

      element = new FilterElement ("CostCenter", "CostCenter", (byte) 9);
      addFilter ("Employee", element);

      element = new FilterElement ("Category", "CategoryProject",
         (byte) 9);
      addFilter ("Project", element);

      element = new FilterElement ("External", "External", (byte) 9);
      addFilter ("Project", element);
   }

}
