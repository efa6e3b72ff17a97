/*
 * Sets up the periodic capacity chart filter with Unit and Occupation choices applied to Employee
 * and Job, plus a condition tying the Employee Active field to true.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

public class PeriodicCapacityChartFilter extends Filter {

    public PeriodicCapacityChartFilter(Application application) {

        super(application);
        FilterElement element;

        element = new FilterElement("Unit", "Unit", (byte) 9, true);
        addFilter("Employee", element);

        element = new FilterElement("Occupation", "Occupation", (byte) 9, true);
        addFilter("Job", element);

        element = new FilterElement("Active", new Value(true),
            (byte) 0, (byte) 3);
        addFilter("Employee", element);

    }

}
