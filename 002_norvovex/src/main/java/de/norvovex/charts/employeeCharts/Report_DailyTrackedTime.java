package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.report.ReportDefinition;

import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetChart;

/**
 * The daily tracked time of the employees: for each day of the period the times, the actual
 * working time and the jobs worked on (the day lines of Report_DailyTrackedTimeTable). As a
 * preliminary sheet the report's title says so; with the travel cost the employees' monthly travel
 * cost sheets of the period follow.
 */
public class Report_DailyTrackedTime extends Report_DailyTrackedTimeTable {

   /** Whether the report is a preliminary sheet (the period is not closed yet). */
   protected boolean preliminarySheet = false;

   /** Whether the monthly travel cost sheets follow the report. */
   protected boolean showTravelCost = false;

   public Report_DailyTrackedTime() {
   }

   public Report_DailyTrackedTime( Application application ) {
      this( application, "Report_DailyTrackedTime" );
   }

   public Report_DailyTrackedTime( Application application, String name ) {
      super( application, name );
   }

   @Override
   public boolean evaluate( Document parameters, ChartResult result ) {
      // The day-line report is made first; the travel cost sheets add their files to the same
      // result.
      boolean evaluated = super.evaluate( parameters, result );
      if ( showTravelCost ) {
         // the travel cost sheets of the same chart parameters
         try {
            // The travel chart is evaluated on the left of ||, so it runs even when the day lines
            // already succeeded. The outcome is true if either one succeeded.
            evaluated = new MonthlyTravelCostSheetChart( application ).evaluate( chartParameters, result ) || evaluated;
         }
         catch( Exception ex ) {
            // A failing travel cost sheet is logged and leaves the day-line outcome unchanged.
            application.log( ex );
         }
      }
      return evaluated;
   }

   /**
    * The report of the day lines; a preliminary sheet's title begins with "Preliminary".
    */
   @Override
   protected ReportDefinition getReportDefinition( String reportDocumentType, Document chartDocument ) {
      ReportDefinition definition = super.getReportDefinition( reportDocumentType, chartDocument );
      if ( preliminarySheet ) {
         String preliminary = application.getCaption( "Preliminary" );
         String title = definition.getTitle();
         // An empty or missing title gives the caption alone; a title "Hours" gives the caption
         // followed by ": Hours".
         definition.setTitle( title == null || title.isEmpty() ? preliminary : preliminary + ": " + title );
      }
      return definition;
   }

   @Override
   public void registerChart() {
      ChartRegistry.registerChart( "EmployeeChart", "PerformReport_DailyTrackedTime", getClass() );
   }

}
