/*
 * Runs the Report_DailyTrackedTime logic under its own document type and perform action, with the
 * preliminary sheet flag switched on.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;

/**
 * Extends Report_DailyTrackedTime
 */
public class Report_DailyTrackedTimeSKI
    extends Report_DailyTrackedTime {

    public Report_DailyTrackedTimeSKI() {
        super();
    }

    public Report_DailyTrackedTimeSKI(Application application) {
        super(application, "Report_DailyTrackedTimeSKI");
        // Set after the superclass constructor, so the flag applies to later evaluations.
        preliminarySheet = true;
    }

    @Override
    public void registerChart() {
        ChartRegistry.registerChart("EmployeeChart", "PerformReport_DailyTrackedTimeSKI",
                                    getClass());
    }

}
