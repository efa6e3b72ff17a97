/*
 * Extends Report_DailyTrackedTime with a monthly travel cost sheet. The constructor creates that
 * sheet's template and turns on showTravelCost, and createReportSamples adds that template to the
 * inherited samples so it can be designed together with the main report.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetModelImpl;

/**
 * Report_DailyTrackedTime mit zusätzlichem Reisekostenblatt.
 */
public class Report_DailyTrackedTime_Incl_TravelCost extends Report_DailyTrackedTime {

    public static final String CHART_DOCUMENT_TYPE_TRAVELCOST = "MonthlyTravelCostSheet";

    public Report_DailyTrackedTime_Incl_TravelCost() {
        super();
    }

    public Report_DailyTrackedTime_Incl_TravelCost(Application application) {
        super(application, "Report_DailyTrackedTime_Incl_TravelCost");
        // Created here so that application.getTemplate(CHART_DOCUMENT_TYPE_TRAVELCOST) in
        // createReportSamples can find it.
        MonthlyTravelCostSheetModelImpl.createTemplate(application, CHART_DOCUMENT_TYPE_TRAVELCOST);
        showTravelCost = true;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] superSamples = super.createReportSamples();
        // One slot larger: the inherited samples keep their order, and the travel cost template
        // takes the last slot.
        DocumentTemplate[] samples = new DocumentTemplate[superSamples.length + 1];

        for (int i = 0; i < superSamples.length; i++) {
            samples[i] = superSamples[i];
        }

        samples[superSamples.length] = application.getTemplate(CHART_DOCUMENT_TYPE_TRAVELCOST);

        return samples;
    }

    //=============================================================//

    @Override
    public void registerChart() {
        // Listed separately from the base report under its own perform action name.
        ChartRegistry.registerChart("EmployeeChart", "PerformReport_DailyTrackedTime_Incl_TravelCost",
                                    getClass());
    }

}
