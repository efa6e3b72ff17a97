package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.project.Employee;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The occupation of the chosen employees (assessment chart): the lines of EmployeeOccupation for
 * each of their jobs and, with the indicator lines, one more line for each employee that sets the
 * time tracked on all the jobs against the working time the employee's contracts plan for the
 * period (its Occupation the share of that time tracked).
 */
public class EmployeeOccupation_Overview extends EmployeeOccupation {

   /** Whether each employee gets an indicator line. */
   protected boolean showIndicatorLines = true;

   public EmployeeOccupation_Overview() {
   }

   public EmployeeOccupation_Overview( Application application ) {
      this( application, "EmployeeOccupation_Overview" );
   }

   public EmployeeOccupation_Overview( Application application, String name ) {
      super( application, name );
   }

   @Override
   protected CollectionDocument fillReportDocuments( List<Document> jobs, DateTime begin, DateTime end, boolean withoutTrackedTime ) {
      CollectionDocument result = super.fillReportDocuments( jobs, begin, end, withoutTrackedTime );
      // Without both Start and End the contract time of the period cannot be taken, so only the
      // job lines are returned.
      if ( !showIndicatorLines || begin == null || end == null ) {
         return result;
      }
      // Insertion order puts the indicator lines in the order of the employees' first jobs. Each
      // employee starts at 0, so one with nothing tracked still gets a line with ActualTime 0.
      Map<DocumentLink, Double> tracked = new LinkedHashMap<DocumentLink, Double>();
      for ( Document job : jobs ) {
         if ( !job.getValue( "Employee" ).isNull() ) {
            tracked.put( job.documentLinkValue( "Employee" ), 0.0 );
         }
      }
      for ( int i = 0; i < result.getDocumentCount(); i++ ) {
         Document line = result.getDocument( i );
         if ( !line.getValue( "Employee" ).isNull() ) {
            DocumentLink employee = line.documentLinkValue( "Employee" );
            // Each line's Employee is copied from one of the jobs, so its key was put in above.
            // With time periods, the months of all jobs are summed.
            tracked.put( employee, tracked.get( employee ) + line.doubleValue( "ActualTime" ) );
         }
      }
      for ( Map.Entry<DocumentLink, Double> entry : tracked.entrySet() ) {
         Document employee;
         try {
            employee = application.getDocument( entry.getKey() );
         }
         catch ( Exception ex ) {
            application.log( ex );
            continue;
         }
         double available = new Employee( employee ).getAvailableTime( begin, end );
         double actual = entry.getValue();
         Document line = application.create( "EmployeeOccupation" );
         line.setValue( "Employee", new Value( entry.getKey() ) );
         line.setValue( "PlannedTime", available );
         line.setValue( "ActualTime", actual );
         line.setValue( "Difference", actual - available );
         // Occupation stays unset when the contracts plan no time, which avoids dividing by zero.
         // For example, 120 h tracked of 160 h available gives 75 and a Difference of -40.
         if ( available > 0.0 ) {
            line.setValue( "Occupation", actual / available * 100.0 );
         }
         result.addDocument( line );
      }
      return result;
   }

   @Override
   public void registerChart() {
      ChartRegistry.registerChart( "AssessmentChart", "PerformEmployeeOccupation_Overview", getClass() );
   }

}
