package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;

import de.norvovex.charts.employeeCharts.DailyTrackedTimeSettings;

/**
 * Helpers of the charts: which jobs the current user may see in a chart, and which fields a report
 * shows.
 */
public class ChartUtils {

   /**
    * The access levels the charts demand; rights are ignored when the chart settings say so.
    */
   public static ChartAccessLevel getChartAccessLevels( Application application ) {
      DailyTrackedTimeSettings settings =
         application.getComponentOfType( DailyTrackedTimeSettings.class );
      // Without the settings component, rights are respected.
      return new ChartAccessLevel( settings != null && settings.getIgnoreRightsInChart() );
   }

   /**
    * Whether the job goes into a chart of the user: always when rights are ignored, else when the
    * user has the demanded access on the job or on its employee, the job is the user's own or one
    * of a unit subordinate, or the user manages the job's project.
    */
   public static boolean isJobToBeAdded( Document user, Document job, ValueList subordinates, ChartAccessLevel level ) {
      if ( job == null ) {
         return false;
      }
      // A null level lets every job in, as ignoring rights does.
      if ( level == null || level.isIgnoreRights() || job.getAccess() >= level.getJobAccess() ) {
         return true;
      }
      Value employee = job.getValue( "Employee" );
      if ( !employee.isNull() ) {
         // The cheap link comparisons come first; the employee document is loaded only when they
         // fail.
         if ( user != null && employee.documentLinkValue().equals( user.createDocumentLink() ) ) {
            return true;
         }
         if ( subordinates != null && subordinates.contains( employee ) ) {
            return true;
         }
         Document employeeDoc = follow( job, "Employee" );
         if ( employeeDoc != null && employeeDoc.getAccess() >= level.getEmployeeAccess() ) {
            return true;
         }
      }
      if ( user != null ) {
         Document project = follow( job, "Project" );
         // Project managers are checked only for a known user; hasValue guards collectionValue.
         if ( project != null && project.hasValue( "ProjectManagers" )
            && project.collectionValue( "ProjectManagers" ).contains( new Value( user.createDocumentLink() ) ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Whether the report shows the field (a visible column of it).
    */
   public static boolean hasField( ReportDefinition reportDefinition, String fieldName ) {
      if ( reportDefinition == null ) {
         return false;
      }
      ReportColumn column = reportDefinition.get( fieldName );
      // A column that exists but is hidden counts as not shown.
      return column != null && column.isVisible();
   }

   private static Document follow( Document document, String field ) {
      if ( document.getValue( field ).isNull() ) {
         return null;
      }
      // Loading with access control off keeps an unreadable document from throwing; callers test
      // getAccess themselves, and a missing document gives null.
      DocumentLink link = new DocumentLink( document.documentLinkValue( field ) );
      link.setAccessControl( false );
      try {
         return document.getApplication().getDocument( link );
      }
      catch ( AccessException ex ) {
         return null;
      }
      catch ( DataNotFoundException ex ) {
         return null;
      }
   }

}
