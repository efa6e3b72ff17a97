// Stand-in for the platform's report framework (not in this repository): helpers for report
// definitions.
package com.cyteto.v20.report;

public class ReportUtils {

   private ReportUtils() {
   }

   /**
    * The field name of a report column without its key figure part: a column showing a key figure
    * names it after a '#' (e.g. "Project.Effort#Period" gives "Project.Effort").
    */
   public static String removeFigureSuffix( String fieldName ) {
      int index = fieldName == null ? -1 : fieldName.indexOf( '#' );
      return index < 0 ? fieldName : fieldName.substring( 0, index );
   }

   /**
    * The periods of the report: its time from start to end cut by its interval; none when the
    * report has no start, end or interval.
    */
   public static java.util.List<com.cyteto.v20.util.TimePeriod> getPeriods( ReportDefinition definition ) {
      if( definition.getStart() == null || definition.getEnd() == null || definition.getInterval() == null ) {
         return new java.util.ArrayList<com.cyteto.v20.util.TimePeriod>();
      }
      return com.cyteto.v20.util.DateUtils.createIntervals( definition.getStart(), definition.getEnd(), definition.getInterval() );
   }
}
