/*
 * Yearly variant of the employee utilization and capacity chart. It takes all evaluation from the
 * parent and changes only the document type passed up, the days value and how it is registered.
 * The type name is also the key for the template built in createSessionTemplates and the one
 * fetched as the single report sample.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Nutzung und Auslastung eines Mitarbeiters.
 *
 */
public class Report_EmployeeUtilizationAndCapacityChartYear extends
        Report_EmployeeUtilizationAndCapacityChart {
    private static final String chartDocumentType = "EmployeeUtilizationAndCapacityChartYear";

    public Report_EmployeeUtilizationAndCapacityChartYear() { }

    public Report_EmployeeUtilizationAndCapacityChartYear(Application application) {
        super(application, chartDocumentType);
        // Overrides the inherited days field; the no-argument constructor leaves it at whatever
        // the parent sets.
        days = 200;
    }

    @Override
    public void registerChart() {
        ChartRegistry
        .registerChart("CapacityChart", "PerformEmployeeUtilizationAndCapacityChartYear", getClass());
        ChartRegistry
        .registerChart("EffortChart", "PerformEmployeeUtilizationAndCapacityChartYear", getClass());
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    @Override
    public void createSessionTemplates(Application application) {
        createTemplate(chartDocumentType, application);
    }
}
