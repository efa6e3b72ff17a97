/*
 * Builds an occupation report with one worksheet per employee. Each sheet lists the employee's
 * days with booked project times, presence and absence entries, hours and person-days, the daily
 * target and the difference, and a companion sumSheet can list surcharge hours. evaluate() reads
 * the date range and calls getSourceDataSorted, which selects the employees, loads their jobs in
 * batches and files booked times and working-time entries by employee and date string. It then
 * runs the per-employee evaluate, which calls the per-day evaluate for each day; each day writes
 * rows and returns its counted hours. finish() adds surcharge summaries and totals rows, and
 * format() renders the sheets; state kept in fields links these steps in that order.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimePeriods;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Results are written with setFieldValue by field name and row, and the code selects the
 * employee's detail sheet or its sumSheet twin before each group of writes. Rows, surcharges and
 * totals therefore depend on which worksheet is selected at the time.
 */
public class NewOccupationChart
   extends AbstractProjectileChart
   implements TimeTrackerConstants {

   /**
    * Set to true only by the Application constructor. setPerformingSource("TimeTracker") and the
    * IgnoreAccessRights setting turn it off, and nothing shown turns it back on. When it is true,
    * employees with an access level below 2 are skipped. The employee, job and per-employee
    * working-time queries pass its negation to setAccessControl.
    */
   private boolean requireEmployeeAccess;  // Soll auf Berechtigungen der einzelnen Dokumente geprüft werden

   /**
    * Set only in the default column layout of addColumns, when ShowTopProjectInChart is on. It is
    * never reset to false, so once set it stays on for every later employee handled by the same
    * instance.
    */
   protected boolean useTopProject;  // true, wenn in der Projektspalte Hauptprojekte statt direkter Zuordnungen
                                     // angezeigt werden sollen
   protected boolean withSurcharges; // true, wenn Angaben zu Zuschlagsstunden generiert werden sollen
   /**
    * Also moves JobTime[h] in front of Job, drops the person-day job column, and turns on the
    * per-entry overtime split in the day evaluation.
    */
   protected boolean overTimeAsTracked; // true, wenn nur tatsächliche Arbeitszeiten als Mehrarbeit berechnet werden
                                        //  sollen, auch wenn die gesamte Arbeitszeit den Sollsatz übersteigt
   protected boolean showPresenceAndProjectTime; // true, wenn auch dann Arbeisortzeiten angezeigt werden sollen,
                                               // wenn Vorhandenseinszeit (abwesend / anwesend) angezeigt werden soll.


   int maxPackageSize;



   /**
    * These rates are read from the config in evaluate() and default to 0.0 when missing or null.
    * They fill the Surcharges column with a percent sign and label the summary rows written by
    * finish, e.g. a night rate of 25 shows as 25.0%.
    */
   protected double surchargeNight;    // Zuschlag für Nacht- bzw. Mehrarbeit
   protected double surchargeSaturday; // Zuschlag fuer Samstagsarbeit
   protected double surchargeSunday;   // Zuschlag für Sonntagsarbeit
   protected double surchargeHoliday;  // Zuschlag für Feiertagsarbeit
   protected double surchargeSpecial;  // Zuschlag für Sonderzeiten


   /**
    * Inclusive report range, set in evaluate() before any data is loaded, because both the queries
    * and the day loop read it.
    */
   protected DateTime allStart;
   protected DateTime allEnd;

   /**
    * Leaves requireEmployeeAccess at its default of false; only the Application constructor turns
    * the access check on.
    */
   public NewOccupationChart() {
   }

   /**
    * Passes the chart name to the superclass and turns on the per-employee access check.
    */
   public NewOccupationChart( Application application ) {
      super( application, "NewOccupationChart" );

      requireEmployeeAccess = true;
   }


   /**
    * Only the source TimeTracker has an effect: it turns off the per-employee access check. Any
    * other value, null included, leaves the flag as it is.
    */
   @Override
   public void setPerformingSource( String source ) {
      if (source != null && source.equals( "TimeTracker" )) {
         requireEmployeeAccess = false;
      }
   }


   /**
    * Week number of the last day processed. The starting value of -1 makes the first day start
    * with a blank separator row. The field is not reset between employees, so the next employee's
    * first day gets no blank row when allStart falls in the same week as allEnd.
    */
   protected int lastCalendarWeek = -1;


   /**
    * Null unless WithSurcharges or OverTimeAsTracked is set. Each value is one employee's
    * seven-slot array: 0 hours without surcharge, 1 overtime/night, 2 Saturday, 3 Sunday, 4
    * holiday, 5 special time and 6 vacation. finish reads the slots in this order. The day
    * evaluation updates the same array object and puts it back each time.
    */
   protected Hashtable surchargesForEmployee; // Hashtable<DocumentLink,double[7]>


   /**
    * Rebuilt by getSourceDataSorted on every run, keyed by the Job field. The day evaluation drops
    * any booking whose getJobId() is not a key here, so both sides must use the same string.
    */
   protected Hashtable jobLookUp; // Hashtable<Id,Job> enthält alle in der Auswertung vorgekommenen Jobs indiziert
                                  // nach ihrem Id, als String.


   protected void addColumns( String employee ) {

      DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );


      //
      // Fester Spalten anlegen
      //
      int x = 0;

      Projectile projectile = application.getComponentOfType( Projectile.class );
      withSurcharges = false;
      overTimeAsTracked = false;
      showPresenceAndProjectTime = false;

      // With the INDUSTRIAL duration style, hour columns show plain decimals through DoubleFormat;
      // otherwise they use the application's DurationFormat. Person-day columns always use
      // DoubleFormat.
      boolean hoursAsNumbers = 
         projectile.getSettings().getDurationDisplayStyle() == DurationDisplayStyle.INDUSTRIAL;


      Document chartConfig = projectile.getCustomization( "Chart_Occupation" );
      if (chartConfig != null) {

         if (chartConfig.hasValue( "WithSurcharges" ) && chartConfig.booleanValue( "WithSurcharges" )) {
            withSurcharges = true;
         }

         if (chartConfig.hasValue( "OverTimeAsTracked" ) && chartConfig.booleanValue( "OverTimeAsTracked" )) {
            overTimeAsTracked = true;
         }

         if ( chartConfig.hasValue( "ShowPresenceAndProjectTime" )
              && chartConfig.booleanValue( "ShowPresenceAndProjectTime" )
         ) {
            showPresenceAndProjectTime = true;
         }
      }


      //
      // Wenn eine Liste von Feldern in der Reihenfolge, wie sie im Bericht erscheinen sollen,
      //    angegeben ist, sollen nur diese Felder angezeigt werden.  Wenn nicht, werden die Felder
      //    in der hart eincodierten Reihenfolge generiert.
      //
      if (chartConfig != null
          && chartConfig.hasValue( "Chart_Occupation_FieldOrder" )
          && chartConfig.collectionValue( "Chart_Occupation_FieldOrder" ).size() > 0
      ) {
         // A non-empty field-order list replaces the whole default layout, and each entry becomes
         // a column in list order. Date, Times, Job, TopProject and Project are text, and names
         // ending in [Pd] are decimals. The four [h] names follow hoursAsNumbers, and any other
         // name, Surcharges included, gets DurationFormat. This branch never sets useTopProject.
         ValueList fields = chartConfig.collectionValue( "Chart_Occupation_FieldOrder" );
         for (int i=0; i < fields.size(); i++)  {
            if (fields.get( i ).stringValue().equals( "Date" ) 
                || fields.get( i ).stringValue().equals( "Times" ) 
                || fields.get( i ).stringValue().equals( "Job" ) 
                || fields.get( i ).stringValue().equals( "TopProject" ) 
                || fields.get( i ).stringValue().equals( "Project" ) 
            ) {
               addColumn( employee, x++, fields.get( i ).stringValue(), new TemplateBasedValueFormat() );
            }

            // Personentage als Zahlen
            else if ( fields.get( i ).stringValue().equals( "JobTime[Pd]" )
                      || fields.get( i ).stringValue().equals( "WorkingTime[Pd]" )
                      || fields.get( i ).stringValue().equals( "EstimatedWorkingTime[Pd]" )
                      || fields.get( i ).stringValue().equals( "Difference[Pd]" ) 
            ) {
               addColumn( employee, x++, fields.get( i ).stringValue(), new DoubleFormat() );
            }

            // Stunden als Zahlen oder Duration
            else if ( fields.get( i ).stringValue().equals( "JobTime[h]" )
                      || fields.get( i ).stringValue().equals( "WorkingTime[h]" )
                      || fields.get( i ).stringValue().equals( "EstimatedWorkingTime[h]" )
                      || fields.get( i ).stringValue().equals( "Difference[h]" ) 
            ) {
               if (hoursAsNumbers) {
                  addColumn( employee, x++, fields.get( i ).stringValue(), new DoubleFormat() );
               }
               else {
                  addColumn( employee, x++, fields.get( i ).stringValue(), durationFormat );
               }
            }

            // Alle anderen Spalten als Durations
            else {
               addColumn( employee, x++, fields.get( i ).stringValue(), durationFormat );
            }
         }
      }
      else {
         // Default layout traced with tracked overtime, Times, top project and surcharges all off:
         // Date, Project, Job, JobTime[h], JobTime[Pd], EstimatedWorkingTime[h], WorkingTime[h],
         // Difference[h], WorkingTime[Pd], Difference[Pd], so x runs from 0 to 9.
         addColumn( employee, x++, "Date",  new TemplateBasedValueFormat() );

         if (chartConfig != null
             && chartConfig.hasValue( "OccupationChart_WithTimes" )
             && chartConfig.booleanValue( "OccupationChart_WithTimes" )
         ) {
            addColumn( employee, x++, "Times",  new TemplateBasedValueFormat() );
         }

         if (chartConfig != null
             && chartConfig.hasValue( "ShowTopProjectInChart" )
             && chartConfig.booleanValue( "ShowTopProjectInChart" )
         ) {
            useTopProject = true;
            addColumn( employee, x++, "TopProject",  new TemplateBasedValueFormat() );
         }
         else {
            addColumn( employee, x++, "Project",  new TemplateBasedValueFormat() );
         }

         // With tracked overtime, JobTime[h] comes before Job. JobTime[Pd], WorkingTime[Pd] and
         // Difference[Pd] are left out, and a single EstimatedWorkingTime[Pd] column is added at
         // the end instead.
         if (overTimeAsTracked) {
            if (hoursAsNumbers) {
               addColumn( employee, x++, "JobTime[h]", new DoubleFormat() );
            }
            else {
               addColumn( employee, x++, "JobTime[h]", durationFormat );
            }
         }

         addColumn( employee, x++, "Job",  new TemplateBasedValueFormat() );

         if ( ! overTimeAsTracked ) {
            if (hoursAsNumbers) {
               addColumn( employee, x++, "JobTime[h]", new DoubleFormat() );
            }
            else {
               addColumn( employee, x++, "JobTime[h]", durationFormat );
            }
         }

         if ( ! overTimeAsTracked ) {
            addColumn( employee, x++, "JobTime[Pd]", new DoubleFormat() );
         }

         if (hoursAsNumbers) {
            addColumn( employee, x++, "EstimatedWorkingTime[h]", new DoubleFormat() );
            addColumn( employee, x++, "WorkingTime[h]", new DoubleFormat() );
            addColumn( employee, x++, "Difference[h]", new DoubleFormat() );
         }
         else {
            addColumn( employee, x++, "EstimatedWorkingTime[h]", durationFormat );
            addColumn( employee, x++, "WorkingTime[h]", durationFormat );
            addColumn( employee, x++, "Difference[h]", durationFormat );
         }

         if (withSurcharges) {
            addColumn( employee, x++, "Surcharges",  new TemplateBasedValueFormat() );
         }

         if (overTimeAsTracked) {
            addColumn( employee, x++, "EstimatedWorkingTime[Pd]", new DoubleFormat() );
         }

         if ( ! overTimeAsTracked ) {
            addColumn( employee, x++, "WorkingTime[Pd]", new DoubleFormat() );
            addColumn( employee, x++, "Difference[Pd]", new DoubleFormat() );
         }
      }

      // The column counter restarts at 0 because the sum sheet is a separate worksheet. It always
      // gets two columns: a text label named Total and an Hours value.
      x = 0;
      addColumn( "sumSheet" + employee, x++, "Total", new TemplateBasedValueFormat() );
      if (hoursAsNumbers) {
         addColumn( "sumSheet" + employee, x++, "Hours", new DoubleFormat() );
      }
      else {
         addColumn( "sumSheet" + employee, x++, "Hours", durationFormat );
      }
   }




   /**
    * Both arguments are ignored; the run reads its inputs through parameters().
    */
   public boolean evaluate( Document parameters, ChartResult result ) {
      return evaluate();
   }


   /**
    * Jeder Arbeits-, Anwesenheits- oder Fehlzeiteintrag wird in einer Zeile ausgegeben. Eine Zusammenfassung
    * erfolgt nicht.  Neben den Stunden werden die Zeiten auch in Personentagen ausgegeben; diese ergeben sich
    * durch Division durch die Tagesarbeitszeit der Filiale des Mitarbeiters.
    */
   public boolean evaluate() {

      // Must be set before getSourceDataSorted runs, because that method splits its job and
      // time-tracking queries into packages of this size.
      Projectile projectile = application.getComponentOfType( Projectile.class );
      maxPackageSize = projectile.getMaxQueryExpressions();

      // Without a Start parameter, the range begins on day 1 of month 0 (January in
      // java.util.Calendar numbering) of a newly created DateTime.
      if (!parameters().getValue( "Start" ).isNull()) {
         allStart = parameters().dateValue( "Start" );
      }
      else {
         allStart = new DateTime();
         allStart.set( java.util.Calendar.DATE, 1);
         allStart.set( java.util.Calendar.MONTH, 0);
         allStart.setMidnight(false);
      }
      // End has no fallback and is used as given.
      allEnd = parameters().dateValue( "End" );

      SpreadSheet sheet = spreadSheet ;
      sheet.setWorksheetProperty( "BORDER", "1" );


      //
      // Zeiterfassungsdocumente aus internem Datastore laden.
      //
      Hashtable sorted = getSourceDataSorted( parameters() ) ;  // Hashtable<EmployeeLink,Hashtable<String,Vector[]>>

      // Data is loaded before IgnoreAccessRights is read below, so that setting does not change
      // the queries run by getSourceDataSorted. It only affects the per-employee access check in
      // the loop. The surcharge table starts as null on each run.
      surchargesForEmployee = null;
      Document chartConfig = projectile.getCustomization( "Chart_Occupation" );

      // Each rate starts at 0.0 and takes the config value only when it is present and non-null.
      // When both modes are on, the next block reads the same rates again and replaces this table
      // with a new empty one; no entries have been stored yet at that point.
      if (chartConfig != null && chartConfig.hasValue( "WithSurcharges" ) && chartConfig.booleanValue( "WithSurcharges" )) {
         withSurcharges = true;
         surchargesForEmployee = new Hashtable();

         ConfigDocument config = projectile.getConfig();

         surchargeNight = 0.0;
         surchargeSaturday = 0.0;
         surchargeSunday = 0.0;
         surchargeHoliday = 0.0;
         surchargeSpecial = 0.0;

         if (config != null) {
            Value night = config.getSurchargeNight();
            Value saturday = config.getSurchargeSaturday();
            Value sunday = config.getSurchargeSunday();
            Value holiday = config.getSurchargeHoliday();
            Value special = config.getSurchargeSpecialTime();

            if (night != null && !night.isNull()) {
               surchargeNight = night.doubleValue();
            }
            if (saturday != null && !saturday.isNull()) {
               surchargeSaturday = saturday.doubleValue();
            }
            if (sunday != null && !sunday.isNull()) {
               surchargeSunday = sunday.doubleValue();
            }
            if (holiday != null && !holiday.isNull()) {
               surchargeHoliday = holiday.doubleValue();
            }
            if (special != null && !special.isNull()) {
               surchargeSpecial = special.doubleValue();
            }
         }
      }
      else {
         withSurcharges = false;
      }

      // Tracked overtime reads every rate except special time, so surchargeSpecial keeps whatever
      // value it already has when only this mode is on.
      if (chartConfig != null && chartConfig.hasValue( "OverTimeAsTracked" ) && chartConfig.booleanValue( "OverTimeAsTracked" )) {
         overTimeAsTracked = true;
         surchargesForEmployee = new Hashtable();

         ConfigDocument config = projectile.getConfig();

         surchargeNight = 0.0;
         surchargeSaturday = 0.0;
         surchargeSunday = 0.0;
         surchargeHoliday = 0.0;

         if (config != null) {
            Value night = config.getSurchargeNight();
            Value saturday = config.getSurchargeSaturday();
            Value sunday = config.getSurchargeSunday();
            Value holiday = config.getSurchargeHoliday();

            if (night != null && !night.isNull()) {
               surchargeNight = night.doubleValue();
            }
            if (saturday != null && !saturday.isNull()) {
               surchargeSaturday = saturday.doubleValue();
            }
            if (sunday != null && !sunday.isNull()) {
               surchargeSunday = sunday.doubleValue();
            }
            if (holiday != null && !holiday.isNull()) {
               surchargeHoliday = holiday.doubleValue();
            }
         }
      }
      else {
         overTimeAsTracked = false;
      }

      // Turning this off here still leaves the queries, which have already run, as they were.
      if ( chartConfig != null
           && chartConfig.hasValue( "IgnoreAccessRights" )
           && chartConfig.booleanValue( "IgnoreAccessRights" )
      ) {
         requireEmployeeAccess = false;
      }


      // The default sheet only receives the worksheet property. Each employee gets its own pair of
      // sheets, and format skips the default sheet.
      sheet.selectWorksheet( "default" );

      // Hashtable enumeration order is not defined, so employees are processed in no fixed order;
      // format sorts the sheets by name before output.
      Enumeration employees = sorted.keys();
      while (employees.hasMoreElements()) {
         DocumentLink employeeLink = (DocumentLink) employees.nextElement();

         Hashtable employeeData = (Hashtable) sorted.get( employeeLink );
         evaluate( employeeLink, employeeData, sheet );
      }

      finish( sheet );
      return true;
   }


   /**
    * Produces one employee's detail and sum sheets. The employee is skipped, and no sheets are
    * created, when the access check is on and getAccess() is below 2, or when loading throws
    * AccessException. Other datastore errors are reported and also skip the employee. After the
    * day loop, the summed day hours go onto a new row under the last day, and createSum later
    * fills the other totals into that row.
    */
   protected void evaluate( 
      DocumentLink employeeLink, Hashtable employeeData, SpreadSheet sheet 
   ) {

      Document employee = null;
      try {
         employee = application.getDocument( employeeLink );
         if (requireEmployeeAccess
             && employee.getAccess() < 2 )
         {
            return ;
         }
      }
      catch (AccessException x) {
         return ;
      }
      catch (DatastoreException x) {
         application.handleException( x );
         return;
      }

      double employeeTime = 0.0;

      // The caption is the detail sheet name and also follows the sumSheet prefix. The same string
      // must be used here, in the per-day evaluate and in finish so that all of them reach the
      // same sheets.
      addColumns( application.getCaption( employeeLink, false ) );
      sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
      generateColumnHeaders();

      sheet.selectWorksheet( "sumSheet" + application.getCaption( employeeLink, false ) );
      generateColumnHeaders();

      Projectile projectile = application.getComponentOfType( Projectile.class );
      // The calendar is taken from the employee's Filiale field, and its hours per day are the
      // divisor for every person-day value. For example, 6h on an 8h branch day gives 0.75.
      Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );

      double workingHoursDayBranch = calendar.getWorkingHoursDay();

      Employee employeeUtil = new Employee( employee );

      // A copy is taken because add changes the DateTime in place, and allStart must stay
      // unchanged for the next employee.
      DateTime currentDate = new DateTime( allStart );
      // Both ends of the range are included. If the target hours cannot be read, the error is
      // reported and the day is processed with a target of 0.
      while (currentDate.compare( allEnd ) <= 0) {
         double estimatedWorkingTimeDay = 0;
         try {
            estimatedWorkingTimeDay = employeeUtil.getEstimatedWorkingTime( currentDate );
         }
         catch (DatastoreException ex) {
            application.handleException( ex );
         }
         employeeTime += evaluate( employeeUtil, employeeLink, employeeData, sheet, currentDate,
                                   estimatedWorkingTimeDay, workingHoursDayBranch, calendar );
         currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 );
      }

      // The total goes one row below the last row used, which is directly after the last day.
      // WorkingTime[Pd] is skipped when the branch day length is 0 or less.
      int lines = sheet.getMaxY() + 1;
      setFieldValue( "WorkingTime[h]", lines, employeeTime );
      if (workingHoursDayBranch > 0.0) {
         setFieldValue( "WorkingTime[Pd]", lines, employeeTime / workingHoursDayBranch );
      }
   }

   /**
    * Writes one calendar day for an employee, starting at the row after the sheet's last used row,
    * and returns the day's counted hours. The sum covers free-time periods, working periods and,
    * when project time counts as working time, booked project hours. Rows come in this order: one
    * per booking, then the presence entry (possibly merged into the last booking row), then one
    * per other working-time entry. The target and difference are written once, on the row that
    * closes the day.
    */
   protected double evaluate( 
      Employee employeeUtil,
      DocumentLink employeeLink, 
      Hashtable employeeData, // Hashtable<String,Vector[]> 
      SpreadSheet sheet,
      DateTime date,
      double workingTimeDayEmployee, // in h
      double workingTimeDayBranch,   // in h
      Calendar calendar
   ) {

      Projectile projectile = application.getComponentOfType( Projectile.class );

      // If the contract lookup fails, the error is logged and the day is handled as a union
      // contract, so target and difference columns are still written.
      boolean isNoUnionContract = false;
      try {
         isNoUnionContract = ! employeeUtil.isUnionContract( date );
      }
      catch (DatastoreException ex) {
         application.log( ex );
      }


      // Find out, if project time counts as working time
      boolean projectTimeIsWorkingTime =
         projectile.getSettings().getProjectTimeIsWorkingTime();

      // Summen des Tages (in Stunden)
      TimePeriods totalWorkingTimes = new TimePeriods(); // Arbeitszeitperioden
      // Despite the name, this also collects booked project hours when project time counts as
      // working time. The return value and every difference add it to the working periods.
      double totalFreeTimes = 0; // Freizeiten und Projektzeiten

      Vector timeTracking = null; // Vector<TimeTracking>
      Vector workingTimes = null; // Vector<Document>


      // Entries are filed under the Date string of each working time and the getDateString() of
      // each booking. Lookup by getDateString() here only finds them when both produce the same
      // text. Either slot may be null when only one kind of entry exists that day.
      Vector[] dateData = (Vector[]) employeeData.get( date.getDateString() );

      if (dateData != null) {
         timeTracking = dateData[0];
         workingTimes = dateData[1];
      }

      else {
         timeTracking = new Vector();
         workingTimes = new Vector();
      }


      if (timeTracking == null) {
         timeTracking = new Vector();
      }

      if (workingTimes == null) {
         workingTimes = new Vector();
      }

      // When project time counts as working time, the first Present entry is removed. The removal
      // changes the Vector stored in employeeData itself, and the booked project hours stand in
      // its place.
      if (projectTimeIsWorkingTime) {
         for (int i = 0; i < workingTimes.size(); i++) {
            Document workingTime = (Document) workingTimes.elementAt(i);
            if (workingTime.stringValue( "Presence" ).equals( "Present" )) {
               workingTimes.remove( i );
               break;
            }
         }
      } // end if

      // Anwesenheitseintrag des Tages ermitteln
      Document presence = null;
      // If more than one Present entry remains, the last one in list order wins.
      for (int i = 0; i < workingTimes.size(); i++) {
         Document workingTime = (Document) workingTimes.elementAt( i );
         if (workingTime.stringValue( "Presence" ).equals( "Present" )) {
            presence = workingTime;
         }
      }



      sheet.selectWorksheet( application.getCaption( employeeLink, false ) );

      // naechste freie Zeile
      int row = sheet.getMaxY() + 1;

      // Leerzeile einfuegen, wenn neue Woche beginnt
      int thisCalendarWeek = date.get( java.util.Calendar.WEEK_OF_YEAR );
      // A change of WEEK_OF_YEAR skips one row to leave an empty separator line. For example, if
      // the sheet's last used row is 10, a new week starts at row 12.
      if (thisCalendarWeek != lastCalendarWeek) {
         row ++;
      }


      boolean isNoWorkingDay = false;
      boolean isEmptyHoliday = false;

      // Only days with no working-time entry at all reach this branch. Saturday or Sunday without
      // bookings is marked as no working day and writes nothing. A weekday without bookings that
      // the calendar does not report as 2 gets zero worked hours and a negative difference: with
      // an 8h target and an 8h branch day, Difference[h] is -8 and Difference[Pd] is -1. When the
      // calendar reports 2, only a blank Date is written.
      if (workingTimes.size() < 1) {

         if (date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY  // nur die weekends immer als arbeitsfrei behadeln
             || date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY)
         {
            if (timeTracking.size() < 1)
               isNoWorkingDay = true;
         }
         else {
            if (timeTracking.size() < 1) {

               if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {

                  setFieldValue( "WorkingTime[h]", row, 0.0 );
                  setFieldValue( "WorkingTime[Pd]", row, 0.0 );


                  if ( ! isNoUnionContract) {
                     setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
                     setFieldValue( "EstimatedWorkingTime[Pd]", row,
                                    workingTimeDayEmployee / workingTimeDayBranch
                     );
                  }

                  if ( ! isNoUnionContract) {
                     setFieldValue( "Difference[h]", row, 0.0 - workingTimeDayEmployee );
                     setFieldValue( "Difference[Pd]", row,
                                    (0.0 - workingTimeDayEmployee) / workingTimeDayBranch
                     );
                  }
               }
               else {
                  isEmptyHoliday = true;
               }

            }
         }
      }

      // The Date goes only on the first row of the day; later rows of the same day leave it empty.
      if ( !isNoWorkingDay ) {
         setFieldValue( "Date", row, new Value( date, Value.TYPE_DATE ).stringValue() );
      }

      // The blank text overwrites the date written just above.
      if (isEmptyHoliday) {
         setFieldValue( "Date", row, "     " );
      }

      // Add time tracking
      for (int i = 0; i < timeTracking.size(); i++) {
         TimeTracking tracking = (TimeTracking) timeTracking.elementAt( i );
         // A booking whose job is missing from jobLookUp is skipped without using a row.
         Document job = (Document) jobLookUp.get( tracking.getJobId() );

         if (job != null) {
            // Times are shown only when the text contains a dash, such as a from-to range;
            // otherwise a single space is written.
            String timesStatement = " ";
            if (tracking.getTimes() != null) {
               timesStatement = tracking.getTimes();
               if (timesStatement.indexOf( "-" ) < 0) {
                  timesStatement = " ";
               }
            }
            setFieldValue( "Times", row, timesStatement );

            // The Project caption comes from the job's Project link. TopProject follows the parent
            // chain through getTopProject and is written only when that returns a document.
            if ( ! job.getValue( "Project" ).isNull() ) {
               setFieldValue(
                  "Project", row, 
                  application.getCaption( job.documentLinkValue( "Project" ), false )
               );
               if (useTopProject) {
                  Document top = getTopProject( job.documentLinkValue( "Project" ) );
                  if (top != null) {
                     setFieldValue( "TopProject", row,  top.getDisplayName( false ) );
                  }
               }
            }

            setFieldValue( "Job", row, job.getDisplayName( false ) );

            // JobTime[Pd] divides by the branch day length: 4h on an 8h branch day gives 0.5.
            double time = tracking.getTime();
            setFieldValue( "JobTime[h]", row, time );
            if ( ! overTimeAsTracked ) {
               setFieldValue( "JobTime[Pd]", row, time / workingTimeDayBranch );
            }
            // When project time counts as working time, each booking also fills the WorkingTime
            // columns and adds to the day total.
            if (projectTimeIsWorkingTime) {
               setFieldValue( "WorkingTime[h]", row, time );
               setFieldValue( "WorkingTime[Pd]", row, time / workingTimeDayBranch );
               totalFreeTimes += time;
            }

            // The last booking of a day that has no working-time entries carries the day's target
            // and difference. totalWorkingTimes is still empty at this point, so with 3h and 3h
            // booked against 8h the difference is -2 when project time counts and -8 when it does
            // not.
            if (i == timeTracking.size() - 1
                && workingTimes.size() == 0)
            {
               if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {
                  if ( ! isNoUnionContract) {
                     setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
                     setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );
                  }

                  if ( ! isNoUnionContract) {
                     setFieldValue( "Difference[h]", row, 
                                    totalFreeTimes 
                                    + totalWorkingTimes.getTimeInHours() 
                                    - workingTimeDayEmployee
                     );
                     setFieldValue( "Difference[Pd]", row,
                                    (totalFreeTimes 
                                     + totalWorkingTimes.getTimeInHours() 
                                     - workingTimeDayEmployee) 
                                    / workingTimeDayBranch
                     );
                  }

                  if ( ! projectTimeIsWorkingTime) {
                     setFieldValue( "WorkingTime[h]", row, 0.0 );
                     setFieldValue( "WorkingTime[Pd]", row, 0.0 );
                  }
               }

               else {
                  // On a day the calendar reports as 2, the target is 0, so all counted time
                  // becomes the difference.
                  if (!isNoUnionContract) {
                     setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
                     setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );
                  }

                  if (!isNoUnionContract) {
                     setFieldValue( "Difference[h]", row, 
                                    totalFreeTimes 
                                    + totalWorkingTimes.getTimeInHours() 
                     );
                     setFieldValue( "Difference[Pd]", row, 
                                    (totalFreeTimes 
                                     + totalWorkingTimes.getTimeInHours() )
                                    / workingTimeDayBranch
                     );
                  }

                  if ( ! projectTimeIsWorkingTime ) {
                     setFieldValue( "WorkingTime[h]", row, 0.0 );
                     setFieldValue( "WorkingTime[Pd]", row, 0.0 );
                  }
               }
            }

            // The row only advances for bookings that were written.
            row++;
         }
      } // end for

      // Now, add presence
      if (presence != null && ! projectTimeIsWorkingTime) {

         // Without showPresenceAndProjectTime, the presence shares the last booking row: row steps
         // back one, and only its hours and totals are written there. On a day without bookings,
         // it fills Job and Times itself. With the setting on, it always gets its own row.
         if ( ! showPresenceAndProjectTime) {
            if (timeTracking.size() != 0) {
               // Presence is written into the last project time line
               row --;
            }
            else {  // If there is no project time, then we need to extend the line

               setFieldValue(
                  "Job", row, 
                  application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) )
               );
               setFieldValue(
                  "Times", row, 
                  presence.stringValue( "Times" )
               );
            }
         }
         else {  // if both, presence time and project time may appear, we must draw a separate line for
                  //  presence

            setFieldValue(
               "Job", row, 
               application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) )
            );
            setFieldValue(
               "Times", row, 
               presence.stringValue( "Times" )
            );
         }

         // The WorkingTime columns show the stored Duration, while the day totals are built below
         // from the entry's periods.
         setFieldValue( "WorkingTime[h]", row, presence.doubleValue( "Duration" ) );
         setFieldValue( "WorkingTime[Pd]", row, presence.doubleValue( "Duration" ) / workingTimeDayBranch );



         // Periods with mode 1 or 2 are added to totalFreeTimes, and all others go into the
         // TimePeriods set. Both are added together for the day total and the difference.
         WorkingTime wtUtil = new WorkingTime( presence );
         for (int i = 0; i < wtUtil.getPeriodCount(); i++) {

            DependentTimePeriod currentPeriod = wtUtil.getDependentPeriod( i );

            // compute the free times
            if (currentPeriod.getMode() == 1) {
               totalFreeTimes += ( currentPeriod.getHours() );
            }
            // mode 2 is counted as free time as well
            else if (currentPeriod.getMode() == 2) {
               totalFreeTimes += ( currentPeriod.getHours() );
            }
            // and all other work-times
            else {
               totalWorkingTimes.add(wtUtil.getDependentPeriod(i));
            }
         } // end for

         // presence is the only working time entry of this day
         if (workingTimes.size() == 1) {
            if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {
               if ( ! isNoUnionContract) {
                  setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
                  setFieldValue( "EstimatedWorkingTime[Pd]", row,
                                 workingTimeDayEmployee / workingTimeDayBranch
                  );
               }

               if ( ! isNoUnionContract) {
                  setFieldValue(
                     "Difference[h]", row,
                     totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee
                  );
                  setFieldValue(
                     "Difference[Pd]", row,
                     (totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee)
                     / workingTimeDayBranch
                  );
               }
            }

            else { // It is Holiday
               if ( ! isNoUnionContract) {
                  setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
                  setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );
               }

               if ( ! isNoUnionContract) {
                  setFieldValue( "Difference[h]", row, totalWorkingTimes.getTimeInHours() + totalFreeTimes );
                  setFieldValue( "Difference[Pd]", row,
                                 (totalFreeTimes + totalWorkingTimes.getTimeInHours())
                                 / workingTimeDayBranch
                  );
               }
            }
         } // end if

         // This moves past the presence row. When the presence was merged into the last booking
         // row, this only undoes the earlier step back.
         row++;
      } // end if

      // The contract cache comes from the current transaction, and the project map is new for each
      // day. Both are only handed to isHoliday.
      EmployeeContractCache contractsCache =
         EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
      SortedMap<DateTime, Document> projectsCache = new TreeMap<>();

      // hadPresence records whether the loop has passed the Present entry yet. countedOverTime
      // remembers how much of the day's overtime earlier entries have already booked, so each
      // entry adds only the increase.
      boolean hadPresence = false;
      double countedOverTime = 0.0;

      for (int i = 0; i < workingTimes.size(); i++) {
         Document workingTime = (Document) workingTimes.elementAt( i );
         String wtPresence = workingTime.stringValue( "Presence" );
         // An unknown presence name leaves the type null, and the entry is then handled as normal
         // tracked time.
         WorkingTimeType workingTimeType = null; // find out if this is a preliminary working time
         try {
            workingTimeType = WorkingTimeType.forName(wtPresence);
         }
         catch (ClassNotFoundException ex) {}
         boolean countsAsTrackedTime = true;
         boolean isPreliminaryOrScheduled = false;

         // Type is null, if there is wrong data in the db when the same name of working_time type can not be found
         if (workingTimeType != null && (
            workingTimeType.isPreliminary() ||
            workingTimeType.isScheduled() )) {
            // Preliminary or scheduled entries add no hours: actTime stays 0, their periods stay
            // out of the day totals, and they get no Job caption, though they still take a row.
            countsAsTrackedTime = false;
            isPreliminaryOrScheduled = true;
         }

         double hoursWithoutSurcharge = 0.0;
         double hoursNight = 0.0;
         double hoursSaturday = 0.0;
         double hoursSunday = 0.0;
         double hoursHoliday = 0.0;
         double hoursSpecial = 0.0;
         double hoursVacation = 0.0;


         // This fresh array is used only when the employee has no stored array yet. Otherwise the
         // stored one is updated in place and put back, so the counts build up over all days.
         double[] surchargesArray = new double[7];
         for (int j = 0; j < 7; j++) {
            surchargesArray[j] = 0.0;
         }

         double[] array = new double[6];
         DateTime workDate = null;
         // A value of -1.0 means no rate has been chosen. Only values above -1.0 are written to
         // the Surcharges column.
         double surcharge = -1.0;
         boolean saturday = false;
         boolean sunday = false;
         boolean holiday = false;


         // The weekday and holiday flags come from the entry's own Date field. An isHoliday result
         // of 2 counts as a holiday. All three flags stay false when neither surcharge mode is on
         // or the entry has no date.
         if ( ( withSurcharges || overTimeAsTracked )
              && surchargesForEmployee != null )
         {
            array = (double[]) surchargesForEmployee.get( employeeLink );
            if (array != null) surchargesArray = array;

            if (workingTime.getValue( "Date" ) != null && !workingTime.getValue( "Date" ).isNull()) {
               workDate = new DateTime( workingTime.dateValue( "Date" ) );
               if (workDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY)
                  sunday = true;
               if (workDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY)
                  saturday = true;

               byte holidayType = projectile.isHoliday( calendar.getFiliale(), employeeUtil.getDocument(),
                                                        new PureDate( workDate ),
                                                        contractsCache, projectsCache );

               if (holidayType == 2) {
                  holiday = true;
               }
            }
         }

         // Sorts the entry's Duration into a slot by its Presence name. OverTime goes to the night
         // slot at the night rate. SpecialTime goes to each Sunday, holiday or Saturday slot that
         // applies, or else to special time, so an entry that is both Sunday and holiday counts in
         // both. The literal Holyday goes to vacation, and every other name goes to the
         // no-surcharge slot.
         if (withSurcharges) {
            sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
            if (workingTime.stringValue( "Presence" ).equals( "OverTime" )) {
               surcharge = surchargeNight;
               hoursNight += workingTime.doubleValue( "Duration" );
            }
            else if (workingTime.stringValue( "Presence" ).equals( "SpecialTime" )) {
               if (sunday) {
                  surcharge += surchargeSunday;
                  hoursSunday += workingTime.doubleValue( "Duration" );
               }
               if (holiday) {
                  surcharge += surchargeHoliday;
                  hoursHoliday += workingTime.doubleValue( "Duration" );
               }
               if (saturday) {
                  surcharge += surchargeSaturday;
                  hoursSaturday += workingTime.doubleValue( "Duration" );
               }
               if (!sunday && !saturday && !holiday) {
                  surcharge += surchargeSpecial;
                  hoursSpecial += workingTime.doubleValue( "Duration" );
               }
            }
            else if (workingTime.stringValue( "Presence" ).equals( "Holyday" )) {
               hoursVacation += workingTime.doubleValue( "Duration" );
            }
            else {
               hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
            }

            // The label goes on the entry's own row when the day has no bookings; otherwise it
            // goes on the row above.
            if (surcharge > -1.0) {
               Value v = new Value( surcharge );
               if (timeTracking.size() < 1) {
                  setFieldValue( "Surcharges", row, v.stringValue() + "%" );
               }
               else {
                  setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
               }
            }

            surchargesArray[0] += hoursWithoutSurcharge;
            surchargesArray[1] += hoursNight;
            surchargesArray[2] += hoursSaturday;
            surchargesArray[3] += hoursSunday;
            surchargesArray[4] += hoursHoliday;
            surchargesArray[5] += hoursSpecial;
            surchargesArray[6] += hoursVacation;

            surchargesForEmployee.put( employeeLink, surchargesArray );
            // The per-entry counters are reset so the tracked-overtime block below does not add
            // them a second time.
            hoursWithoutSurcharge = hoursNight = hoursSaturday = hoursSunday = hoursHoliday = hoursSpecial = hoursVacation = 0.0;
         }


         double actTime = 0.0;
         // Spare-time compensation, under either the literal name or the enum's string form, is
         // listed but not counted as worked time.
         if ( wtPresence.equals( "Freizeitausgleich" )
            || wtPresence.equals( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) {
            countsAsTrackedTime = false;
         }

         // An entry with exactly one period of mode 2 counts as the employee's full target instead
         // of its stored Duration. For example, with a 7.5h target it shows 7.5 whatever Duration
         // holds.
         if (countsAsTrackedTime) {
            actTime = workingTime.doubleValue( "Duration" );

            // in case of a FA full day don't use the value from the database
            WorkingTime wtUtil = new WorkingTime( workingTime );
            if (wtUtil.getPeriodCount() == 1) {
               DependentTimePeriod currentPeriod = wtUtil.getDependentPeriod( 0 );
               if (currentPeriod.getMode() == 2) {
                  actTime = workingTimeDayEmployee;
               }
            }
         }

         // Travel shows 0 hours when project time counts as working time, and the block below also
         // leaves it out of the day totals.
         if ( workingTime.stringValue( "Presence" ).equals( "Travel" )
              && projectTimeIsWorkingTime
         ) {
            actTime = 0.0;
         }

         // Determine the FREE-TIMES if working-time is not 'present' and not 'fahrzeit'
         if (!workingTime.stringValue( "Presence" ).equals( "Present" )
             && !(workingTime.stringValue( "Presence" ).equals( "Travel" ) && projectTimeIsWorkingTime )
             && countsAsTrackedTime
         ) {
            // Adds this entry's periods to the day totals. Present entries are left out because
            // they were handled above, and so are Travel while project time counts and entries
            // that are not counted as tracked time.
            WorkingTime wtUtil = new WorkingTime( workingTime );
            for (int j = 0; j < wtUtil.getPeriodCount(); j++) {

               DependentTimePeriod currentPeriod = wtUtil.getDependentPeriod( j );

               // compute the free times
               if (currentPeriod.getMode() == 1) {
                  totalFreeTimes += ( currentPeriod.getHours() );
               }
               // mode 2 is counted as free time as well
               else if (currentPeriod.getMode() == 2) {
                  totalFreeTimes += ( currentPeriod.getHours() );
               }
               // and all other work-times
            else {
                  totalWorkingTimes.add(wtUtil.getDependentPeriod(j));
               }
            } // end for
         } // end if 


         // Overtime is the day's running total so far minus the target, or the whole total on a
         // day the calendar reports as 2. On weekdays only the part beyond what earlier entries
         // claimed goes to the night slot. With an 8h target, a 9h entry gives 1h night and 8h
         // without surcharge; a following 2h entry raises overtime to 3, adding 2h night and 0h
         // without surcharge.
         if (overTimeAsTracked) {

            sheet.selectWorksheet( application.getCaption( employeeLink, false ) );

            double overTime = 0.0;
            if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {

               overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee;

            }
            else {
               overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours();
            }

            if (overTime > 0.0) {

               // On Saturday, Sunday or a holiday, the entry's whole Duration goes to that slot.
               // When several apply, the rate set last wins: Saturday over holiday over Sunday.
               if (sunday) {
                  surcharge = surchargeSunday;
                  hoursSunday += workingTime.doubleValue( "Duration" );
               }

               if (holiday) {
                  surcharge = surchargeHoliday;
                  hoursHoliday += workingTime.doubleValue( "Duration" );
               }

               if (saturday) {
                  surcharge = surchargeSaturday;
                  hoursSaturday += workingTime.doubleValue( "Duration" );
               }

               if (!sunday && !saturday && !holiday) {
                  surcharge = surchargeNight;
                  hoursNight += overTime - countedOverTime;
                  hoursWithoutSurcharge += workingTime.doubleValue( "Duration" ) - ( overTime - countedOverTime );
                  countedOverTime = overTime;
               }
            }

            else if (workingTime.stringValue( "Presence" ).equals( "Holyday" )) {
               hoursVacation += workingTime.doubleValue( "Duration" );
               hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
               hoursNight += overTime;
            }


            else if (surcharge <= 0.0) {
               hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );


            }

            // In this mode the label always goes on the row above the current one.
            if (surcharge > -1.0) {
               Value v = new Value( surcharge );
               setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
            }

            // Slot 5 (special time) is filled only by the WithSurcharges block.
            surchargesArray[0] += hoursWithoutSurcharge;
            surchargesArray[1] += hoursNight;
            surchargesArray[2] += hoursSaturday;
            surchargesArray[3] += hoursSunday;
            surchargesArray[4] += hoursHoliday;
            surchargesArray[6] += hoursVacation;

            surchargesForEmployee.put( employeeLink, surchargesArray );

         }



         // presence has already been written above; only remember it here
         if (workingTime.stringValue( "Presence" ).equals( "Present" )) {
            hadPresence = true;
         }

         else {

            // Falls irgendeine Arbeits- oder Vorhandenseinszeit hier ausgegeben wird,
            // Gesamtzeiten fuer Tag errechnen
            boolean printEstimatedTime = false;

            // The target and difference go on the last entry that writes its own row. While the
            // Present entry is still ahead, the second-to-last index is used, which is the last
            // non-presence row when Present sorts last. Without presence, the last index is used.
            if (presence != null) {
               if (hadPresence && i == workingTimes.size() - 1) {
                  printEstimatedTime = true;
               }
               else if ( !hadPresence && i == workingTimes.size() - 2) {
                  printEstimatedTime = true;
               }
            }
            else {
               if (i == workingTimes.size() - 1)
                  printEstimatedTime = true;
            }

            // For mode 1, the holiday and sickness captions switch to their half-day forms.
            if ( ! isPreliminaryOrScheduled) {

               String presenceType = workingTime.stringValue( "Presence" );
               if ( ! workingTime.getValue( "Mode" ).isNull() ) {

                  int mode = workingTime.intValue( "Mode" );
                  if (mode == 1) {

                     if (presenceType.equals( WorkingTimeType.HOLIDAY.toString() )) {
                        presenceType = WorkingTimeType.HALF_VACATION.toString();
                     }

                     else if (presenceType.equals( WorkingTimeType.SICKNESS.toString() )) {
                        presenceType = WorkingTimeType.HALF_SICKNESS.toString();
                     }
                  }
               }


               setFieldValue( "Job", row,
                              application.getCaption( "Value.Presence", presenceType ) );
            }
            setFieldValue( "WorkingTime[h]", row, actTime );
            setFieldValue( "WorkingTime[Pd]", row, actTime/workingTimeDayBranch );

            // Times from the working-time entry are shown only when project time does not count as
            // working time.
            if ( ! projectTimeIsWorkingTime) {
               setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );
            }

            // Picks the rate label again from the updated day totals. The label goes on this
            // entry's row when the day has more than one working-time entry, and on the row above
            // otherwise. Only positive rates are written here.
            if (overTimeAsTracked) {

               sheet.selectWorksheet( "sumSheet" + application.getCaption( employeeLink, false ) );
               sheet.selectWorksheet( application.getCaption( employeeLink, false ) );

               double overTime = 0.0;
               if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {

                  overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee;

               }
               else {
                  overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours();
               }

               if (overTime > 0.0) {

                  if (sunday) {
                     surcharge = surchargeSunday;
                  }

                  if (holiday) {
                     surcharge = surchargeHoliday;
                  }

                  if (saturday) {
                     surcharge = surchargeSaturday;
                  }

                  if (!sunday && !saturday && !holiday) {
                     surcharge = surchargeNight;
                  }
               }

               else if (workingTime.stringValue( "Presence" ).equals( "Holyday" )) {
                  hoursVacation += workingTime.doubleValue( "Duration" );
               }
               else {
                  hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
               }

               if (surcharge > 0.0) {
                  Value v = new Value( surcharge );
                  if (workingTimes.size() > 1) {
                     setFieldValue( "Surcharges", row, v.stringValue() + "%" );
                  }
                  else {
                     setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
                  }
               }
            }


            // Example on a working day: with an 8h target and 5h plus 4h counted, Difference[h] is
            // +1. On a day the calendar reports as 2, the target is 0 and the difference is the
            // full 9h.
            if ( printEstimatedTime ) {
               if ( ! isNoUnionContract) {
                  if (calendar.isWorkingDay( projectile, employeeUtil.getDocument(), date ) != 2) {
                     setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
                     setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );
                     setFieldValue( "Difference[h]", row,
                                    totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee );
                     setFieldValue( "Difference[Pd]", row,
                                    (totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee)
                                    / workingTimeDayBranch );
                  }
                  else {
                     setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
                     setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );
                     setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() );
                     setFieldValue( "Difference[Pd]", row,
                                    (totalFreeTimes + totalWorkingTimes.getTimeInHours())
                                    / workingTimeDayBranch );
                  }
               }
            }

            if ( ! isNoWorkingDay ) {
               row ++;
            }
         }
      }




      // Stored so the next day can tell whether a new week starts.
      lastCalendarWeek = thisCalendarWeek;

      // The per-employee evaluate adds this value up into the WorkingTime total.
      return (totalFreeTimes + totalWorkingTimes.getTimeInHours());
   }




   /**
    * Renders the title in bold, then every sumSheet whose last used row is above 0, then every
    * employee sheet, each group sorted with the application's descriptive sorting. The default
    * parameter info comes last. With SinglePagePerReport set, a page break goes between employee
    * sheets but not after the last one.
    */
   public void format( DocumentWriter output ) {

      SpreadSheet sheet = spreadSheet ;

      Text title = new Text(getTitle());
      title.setBold(true);
      output.add( title );

      output.add( new DocumentWriter.Space() );


      ValueList sumSheetNames = new ValueListImpl( application );
      for (int i = 0; i < sheet.getWorksheetCount(); i++) {
         String name = sheet.getWorksheetName( i );
         if (name.startsWith( "sumSheet" )) {
            sumSheetNames.add( new Value( name ) );
         }
      }

      sumSheetNames.sort( application.getDescriptiveSorting() );

      for (int i = 0; i < sumSheetNames.size(); i++) {
         String name = sumSheetNames.get( i ).stringValue();
         sheet.selectWorksheet( name );
         sheet.setWorksheetProperty( "BORDER", "1" );

         if (sheet.getMaxY() != 0) {

            // The text after the sumSheet prefix is the employee caption written by evaluate. It
            // is used as the key of an Employee link to get the name for the heading.
            String empKey = name.substring( name.indexOf("sumSheet") + "sumSheet".length() );
            String emp = application.getCaption( 
               new DocumentLink( "Default", "Employee", new Value( empKey ) ), false 
            );

            ChartUtils.addWorksheet( this, output, application.getCaption( "Chart", "Surcharges" ) + " " + emp, name );
         }
      }


      ValueList names = new ValueListImpl( application );
      for (int i = 0; i < sheet.getWorksheetCount(); i++) {
         String name = sheet.getWorksheetName( i );
         if ( ! name.equals( "default" ) && ! name.startsWith( "sumSheet" )) {
            names.add( new Value( name ) );
         }
      }

      boolean pageBreak = chartParameters.has( "SinglePagePerReport" )
                          && chartParameters.get( "SinglePagePerReport" ).booleanValue();

      names.sort( application.getDescriptiveSorting() );

      for (int i = 0; i < names.size(); i++) {
         String name = names.get( i ).stringValue();
         sheet.selectWorksheet( name );
         sheet.setWorksheetProperty( "BORDER", "1" );

         ChartUtils.addWorksheet( this, output, application.getCaption( "Chart", "Employee" ) + " " + name, name );

         if (pageBreak && i < names.size() - 1) output.add( new DocumentWriter.PageBreak() );
      }

      ChartUtils.addDefaultParameterInfo( this, output );
   }



   /**
    * Runs after all employees. It writes each employee's surcharge summary into that employee's
    * sumSheet and then a totals row into every detail sheet. An employee gets no summary when the
    * night, Saturday, Sunday, holiday and special slots are all 0, even if vacation or
    * unsurcharged hours exist.
    */
   public void finish( SpreadSheet sheet ) {

      if (surchargesForEmployee != null) {
         Enumeration employees = surchargesForEmployee.keys();

         while (employees.hasMoreElements()) {

            DocumentLink emp = (DocumentLink) employees.nextElement();

            double hoursWithoutSurcharge = 0.0;
            double hoursNight = 0.0;
            double hoursSaturday = 0.0;
            double hoursSunday = 0.0;
            double hoursHoliday = 0.0;
            double hoursSpecial = 0.0;
            double hoursVacation = 0.0;


            double[] array = (double[]) surchargesForEmployee.get( emp );
            if (array != null) {
               hoursWithoutSurcharge = array[0];
               hoursNight = array[1];
               hoursSaturday = array[2];
               hoursSunday = array[3];
               hoursHoliday = array[4];
               hoursSpecial = array[5];
               hoursVacation = array[6];
            }


            boolean hasValues = false;

            if (hoursNight != 0.0)    hasValues = true;
            if (hoursSaturday != 0.0) hasValues = true;
            if (hoursSunday != 0.0)   hasValues = true;
            if (hoursHoliday != 0.0)  hasValues = true;
            if (hoursSpecial != 0.0)  hasValues = true;


            if (!hasValues) continue;


            sheet.selectWorksheet( "sumSheet" + application.getCaption( emp, false ) );

            // Rows start at 1 and come in this order: special time (only with WithSurcharges),
            // overtime, Saturday, Sunday, holiday, without surcharge, an empty spacer row, then
            // vacation. Each rate label is the caption followed by the rate, e.g. a Sunday rate of
            // 50 appears as "(50.0%)".
            int row = 1;

            if (withSurcharges) {
               setFieldValue( "Total", row,
                              application.getCaption( "Chart", "SpecialTime" )
                              + " (" + surchargeSpecial + "%)"
               );
               setFieldValue( "Hours", row++, hoursSpecial );
            }

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "OverTime" )
                           + " (" + surchargeNight + "%)"
            );
            setFieldValue( "Hours", row++, hoursNight );

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "Saturday" )
                           + " (" + surchargeSaturday + "%)"
            );
            setFieldValue( "Hours", row++, hoursSaturday );

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "Sunday" )
                           + " (" + surchargeSunday + "%)"
            );
            setFieldValue( "Hours", row++, hoursSunday );

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "Holiday" )
                           + " (" + surchargeHoliday + "%)"
            );
            setFieldValue( "Hours", row++, hoursHoliday );

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "WithoutSurcharge" )
            );
            setFieldValue( "Hours", row++, hoursWithoutSurcharge );

            setFieldValue( "Total", row, "" );
            row++;

            setFieldValue( "Total", row,
                           application.getCaption( "Chart", "Vacation" )
            );
            setFieldValue( "Hours", row++, hoursVacation );

         }
      }


      // Every detail sheet gets its totals row; the default sheet and the sum sheets are left out.
      for (int i = 0; i < sheet.getWorksheetCount(); i++) {
         String name = sheet.getWorksheetName( i );
         if ( ! name.equals( "default" ) && ! name.startsWith( "sumSheet" )) {
            sheet.selectWorksheet( name );

            createSum( sheet );
         }
      }
   }


   /**
    * Adds up the numeric value of each non-null cell in the field's column, from row 0 to the last
    * used row. It returns 0.0 when the chart has no column for the field, for example JobTime[Pd]
    * with tracked overtime.
    */
   protected double generateSum( SpreadSheet sheet, String field ) {
      int column = getColumn( field ) == null ? -1 : getColumn( field ).index;

      if (column == -1) {
         return 0.0;
      }

      int lines = sheet.getMaxY();
      lines++;
      double sum = 0.0;

      for (int i=0; i < lines; i++) {
         Cell cell = sheet.get( column, i );
         if (cell != null) sum += cell.getNumber();
      }

      return sum;
   }


   /**
    * Writes the column totals onto the last used row, which is the row evaluate opened for the
    * WorkingTime total, and labels it in the Date column. WorkingTime is not summed here because
    * evaluate already wrote it. Each sum is taken before its own write, and that row holds no
    * value yet in these columns, so it never counts itself.
    */
   protected void createSum( SpreadSheet sheet ) {

      int lines = sheet.getMaxY();

      double jobTimeSum = generateSum( sheet, "JobTime[h]" );
      setFieldValue( "JobTime[h]", lines, jobTimeSum );

      if ( ! overTimeAsTracked) {
         setFieldValue( "JobTime[Pd]", lines, generateSum( sheet, "JobTime[Pd]" ) );
      }

      double estTimeSum = generateSum( sheet, "EstimatedWorkingTime[h]" );
      setFieldValue( "EstimatedWorkingTime[h]", lines, estTimeSum );

      double diffSum = generateSum( sheet, "Difference[h]" );
      setFieldValue( "Difference[h]", lines, diffSum );

      setFieldValue( "EstimatedWorkingTime[Pd]", lines, generateSum( sheet, "EstimatedWorkingTime[Pd]" ) );
      setFieldValue( "Difference[Pd]", lines, generateSum( sheet, "Difference[Pd]" ) );

      setFieldValue( "Date", lines, application.getCaption( "Chart", "Total" ) );
   }


   /**
    * Returns a table keyed by employee link; each value maps a date string to a two-slot array:
    * bookings in slot 0 and working-time documents in slot 1. The employees come from Inputdata,
    * cost centers, units with their subunits, and occupations. allEmployees stays true only when
    * nothing narrows the selection. In that case all jobs and all working times in the range are
    * loaded without an employee filter.
    */
   private Hashtable getSourceDataSorted( Document parameters ) {

      Hashtable allData = new Hashtable(); // Hashtable<DocumentLink,Hashtable<String,Vector[]>>

      boolean allEmployees = true;
      Projectile projectile = application.getComponentOfType( Projectile.class );

      // Input links are grouped into one collection per document type. The first Employee link
      // clears allEmployees.
      ValueList inputData = parameters().collectionValue( "Inputdata" );
      Hashtable documents = new Hashtable();  // Hashtable <collectionName,CollectionDocument>

      for (int i = 0; i < inputData.size(); i++) {
         DocumentLink link = inputData.get( i ).documentLinkValue();
         CollectionDocument typeCollection = (CollectionDocument) documents.get( link.getType() );
         if (typeCollection == null) {
            typeCollection = new CollectionDocument( application, "" );
            documents.put( link.getType(), typeCollection );

            if (link.getType().equals( "Employee" )) allEmployees = false;
         }

         typeCollection.addDocumentLink( link );
      }

      // filter mit Costcenter
      Query employeeQuery = new Query();
      // SQL_LoadAll is set on the employee query, which is run only when filter criteria were
      // added.
      employeeQuery.setAccessControl( ! requireEmployeeAccess );
      employeeQuery.setDocumentType( "Employee" );
      employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      boolean filterCriteriaAdded = false;

      if (parameters().hasValue( "CostCenter" )
          && parameters().collectionValue( "CostCenter" ).size() != 0
      ) {
         // Any cost center clears allEmployees. One cost center gives a single equality, and
         // several give one equality each, grouped into a compound expression.
         allEmployees = false;
         ValueList costCenter = parameters().collectionValue( "CostCenter" );
         if (costCenter.size() == 1) {
            employeeQuery.add( Query.exp( "CostCenter", "=", costCenter.get( 0 ) ) );
            filterCriteriaAdded = true;
         }
         else {
            QueryExpression[] expressions = 
               new QueryExpression[ costCenter.size() ];
            for (int i = 0; i < costCenter.size(); i++) {
               expressions[i] = Query.exp( "CostCenter", "=", costCenter.get( i ) );
            }
            employeeQuery.add( new QueryExpression( false, expressions ) );
            filterCriteriaAdded = true;
         }
      }

      // filter mit Units
      if ( documents.get( "Unit" ) != null ) {
         // Each selected unit is expanded with its subunits through addUnit before the unit filter
         // is built, and a non-empty result clears allEmployees.
         CollectionDocument units = (CollectionDocument) documents.get( "Unit" );
         Vector allUnits = new Vector();

         for (int i = 0; i < units.getDocumentCount(); i++) {
            addUnit( units.getDocumentLink( i ), allUnits );
         }

         if (allUnits.size() != 0) {
            allEmployees = false;
            if (allUnits.size() == 1) {
               employeeQuery.add( 
                  new QueryExpression( "Unit", (byte) 8, 
                                       new Value( (DocumentLink) allUnits.elementAt( 0 ) )
                  )
               );
               filterCriteriaAdded = true;
            }
            else {
               QueryExpression[] expressions = 
                  new QueryExpression[ allUnits.size() ];
               for (int i = 0; i < allUnits.size(); i++) {
                  expressions[i] = 
                     new QueryExpression( "Unit", (byte) 8, 
                                          new Value( (DocumentLink) allUnits.elementAt( i ) )
                     );
               }
               employeeQuery.add( new QueryExpression( false, expressions ) );
               filterCriteriaAdded = true;
            }
         }
      }

      CollectionDocument employees = null;
      employees = (CollectionDocument) documents.get( "Employee" );
      if (employees == null) {
         employees = new CollectionDocument( application );
      }

      // get employees from OCCUPATION
      if (documents.get( "Occupation" ) != null) {
         // Employees are also collected from the jobs of the given occupations. Jobs whose
         // employee cannot be loaded are reported and skipped.
         CollectionDocument occupations = (CollectionDocument) documents.get( "Occupation" );

         if (occupations.getDocumentCount() > 0) {
            allEmployees = false;
         }

         Query occJobsQuery = new Query();
         occJobsQuery.setDocumentType( "Job" );

         QueryExpression[] ojqe = new QueryExpression[occupations.getDocumentCount()];
         for (int occIndex = 0; occIndex < occupations.getDocumentCount(); occIndex++) {
            ojqe[occIndex] = new QueryExpression( "Occupation", (byte) 0,
                                                  new Value( occupations.getDocumentLink( occIndex ) ) );
         }
         occJobsQuery.addQueryExpression( new QueryExpression( false, ojqe ) );

         CollectionDocument occJobs = application.performQuery( occJobsQuery );


         for (int jobIndex = 0; jobIndex < occJobs.getDocumentCount(); jobIndex++) {
            Document jobDoc = occJobs.getDocument( jobIndex );


            DocumentLink employeeLink = null;
            Document employeeDoc = null;

            if ( ! jobDoc.getValue( "Employee" ).isNull()) {
               employeeLink = jobDoc.documentLinkValue( "Employee" );

               try {
                  employeeDoc = application.getDocument( employeeLink );
                  employees.addDocument( employeeDoc, (byte) 1 );
               }
               catch (AccessException ex) {
                  application.handleException( ex );
               }
               catch (DataNotFoundException ex) {
                  application.handleException( ex );
               }
            }
         }

      }


      // When no employees came from Inputdata or occupations, the filter query supplies them,
      // unless nothing narrowed the selection; then the empty collection stays and allEmployees
      // remains true. When employees were named and filters exist as well, the query's results are
      // added to them.
      if (employees.getDocumentCount() <= 0) {
         if ( ! allEmployees) {
            employees = application.performQuery( employeeQuery );
         }
      }
      else {
         if (filterCriteriaAdded) {
            employees.add( application.performQuery( employeeQuery ), false );
            allEmployees = false;
         }
      }



      // This filters only the employees collection, which feeds the job and working-time queries
      // only when allEmployees is false.
      if (projectile.getSettings().getFilterJoiningLeavingDate()) {
         // create special employee list for filtering join and leaving date
         CollectionDocument relevantEmployees = new CollectionDocument( application );
         for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
            Document employeeDoc = employees.getDocument( empIndex );

            // filter for employees join and leaving date
            if (Employee.checkEmployeeDates( employeeDoc, allStart, allEnd )) {
               relevantEmployees.addDocument( employeeDoc );
            }
         }
         employees = relevantEmployees;
      }


      CollectionDocument jobs = null;

      // Without an employee selection, a single query loads every job. The standby expression is
      // added when the job template has StandbyMode. SQL_FieldRequired_ plus the field index is
      // set for each field whose type is not 7.
      if (allEmployees) {
         Query jobQuery = new Query();
         jobQuery.setAccessControl( ! requireEmployeeAccess );
         jobQuery.setDocumentType( "Job" );
         DocumentTemplate jobTemplate = application.getTemplate( "Job" );

         if (jobTemplate.hasValue( "StandbyMode" )) {
            jobQuery.add( Job.getStandbyExpression() );
         }

         for (int i = 0; i < jobTemplate.size(); i++) {
            DocumentField field = jobTemplate.getField( i );
            if (field.getType() != 7) {
               jobQuery.setSpecialProperty(
                  "SQL_FieldRequired_" + i, new Value( jobTemplate.getName( i ) )
               );
            }
         }

         jobs = application.performQuery( jobQuery );
      }

      else {
         jobs = new CollectionDocument( application, "" );
         Vector queryPackages = new Vector();
         Vector actualQueryPackage = new Vector();

         // Employee expressions are grouped into packages of maxPackageSize. With a size of 100,
         // 250 employees give packages of 100, 100 and 50, and 201 employees give 100, 100 and one
         // plain expression. With a size of 0 or less, no package fills up, so all employees end
         // up in the final one.
         for (int employeeID = 0; employeeID < employees.getDocumentCount(); employeeID++) {
            DocumentLink employee = employees.getDocumentLink( employeeID );

            actualQueryPackage.addElement( Query.exp( "Employee", "=", new Value( employee ) ) );

            if (actualQueryPackage.size() == maxPackageSize) {
               QueryExpression[] expressions = new QueryExpression[maxPackageSize];
               for (int i = 0; i < maxPackageSize; i++) {
                  expressions[i] = (QueryExpression) actualQueryPackage.elementAt( i );
               }
               queryPackages.addElement( new QueryExpression( false, expressions ) );
               actualQueryPackage = new Vector();
            }
         }

         if (actualQueryPackage.size() != 0) {
            if (actualQueryPackage.size() == 1) {
               queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
            }
            else {
               QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
               for (int i = 0; i < actualQueryPackage.size(); i++) {
                  expressions[i] = (QueryExpression) actualQueryPackage.elementAt( i );
               }
               queryPackages.addElement( new QueryExpression( false, expressions ) );
            }
         }

         for (int i = 0; i < queryPackages.size(); i++) {
            Query q = new Query();
            q.setAccessControl( ! requireEmployeeAccess );
            q.setDocumentType( "Job" );
            DocumentTemplate jobTemplate = application.getTemplate( "Job" );

            if (jobTemplate.hasValue( "StandbyMode" )) {
               q.add( Job.getStandbyExpression() );
            }

            for (int j = 0; j < jobTemplate.size(); j++) {
               DocumentField field = jobTemplate.getField( j );
               if (field.getType() != 7) {
                  q.setSpecialProperty(
                     "SQL_FieldRequired_" + j, new Value( jobTemplate.getName( j ) )
                  );
               }
            }

            q.add( (QueryExpression) queryPackages.elementAt( i ) );

            jobs.add( application.performQuery( q ), false );
         }
      }

      // Both lookups are keyed by the Job field, so a later job with the same key replaces an
      // earlier one.
      Hashtable employeeLookUp = new Hashtable();
      jobLookUp = new Hashtable();

      for (int i = 0; i < jobs.getDocumentCount(); i++) {
         Document job = jobs.getDocument( i );
         employeeLookUp.put( job.stringValue( "Job" ), job.documentLinkValue( "Employee" ) );
         jobLookUp.put( job.stringValue( "Job" ), job );
      }


      Vector queryPackages = new Vector();
      Vector actualQueryPackage = new Vector();

      // Bookings are queried by job link, packaged the same way as the employees above.
      for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {
         Document jobDoc = jobs.getDocument( jobID );
         jobDoc.stringValue( "Job" );

         actualQueryPackage.addElement( 
            Query.exp( "Job", "=", new Value( jobDoc.createDocumentLink() ) ) 
         );

         if (actualQueryPackage.size() == maxPackageSize) {
            QueryExpression[] expressions = new QueryExpression[maxPackageSize];
            for (int i = 0; i < maxPackageSize; i++) {
               expressions[i] = (QueryExpression) actualQueryPackage.elementAt( i );
            }
            queryPackages.addElement( new QueryExpression( false, expressions ) );
            actualQueryPackage = new Vector();
         }
      }

      if (actualQueryPackage.size() != 0) {
         if (actualQueryPackage.size() == 1)
            queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
         else {
            QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
            for (int i = 0; i < actualQueryPackage.size(); i++) {
               expressions[i] = (QueryExpression) actualQueryPackage.elementAt( i );
            }
            queryPackages.addElement( new QueryExpression( false, expressions ) );
         }
      }

      // Access control is off for bookings. Only entries within the range with Time other than 0
      // are loaded, sorted by Date and then Start, and addSorted appends them in that order.
      for (int i = 0; i < queryPackages.size(); i++) {
         Query q = new Query();
         q.setAccessControl( false );
         q.setDocumentType( DocumentType.TIME_TRACKING_DONE );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.add( (QueryExpression) queryPackages.elementAt( i ) );
         q.add( Query.exp( "Date", ">=", new Value( allStart ) ) );
         q.add( Query.exp( "Date", "<=", new Value( allEnd ) ) );
         q.add( Query.exp( "Time", "!=", new Value( 0.00 ) ) );

         q.sort( "Date", true );
         q.sort( "Start", true );

         addSorted( application.performQuery( q ), allData, employeeLookUp  );
      }


      // Ohne Mitarbeiterauswahl alle Arbeitszeiteintraege in einem Rutsch ermitteln
      if (allEmployees) {
         // With no selection, all working times in the range are loaded at once, with access
         // control off. Employees without jobs still get entries here.
         Query q = new Query();
         q.setAccessControl( false );
         q.setDocumentType( "WorkingTime" );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.add( Query.exp( "Date", ">=", new Value( allStart ) ) );
         q.add( Query.exp( "Date", "<=", new Value( allEnd ) ) );
         q.sort( "Presence", true );

         CollectionDocument wts = application.performQuery( q );

         for (int j=0; j < wts.getDocumentCount(); j++) {
            Document wt = wts.getDocument( j );

            // hier findet keine Zugriffspruefung statt
            DocumentLink employeeLink = wt.documentLinkValue( "Employee" );

            Hashtable employeeData = (Hashtable) allData.get( employeeLink );

            if (employeeData == null) {
               employeeData = new Hashtable(); // Hashtable<String,Vector[]>
               allData.put( employeeLink, employeeData ); // indexed by day
            }

            Vector[] dayData = (Vector[]) employeeData.get( wt.stringValue( "Date" ) );
            if (dayData == null) {
               dayData = new Vector[2];
               employeeData.put( wt.stringValue( "Date" ), dayData );
            }

            if (dayData[1] == null) {
               dayData[1] = new Vector();
            }
            dayData[1].addElement( wt );
         } // end for
      }

      else {
         // With a selection, each employee's working times are queried separately, and access
         // control follows the flag. An employee with no entries still gets an empty day table.
         for (int i=0; i<employees.getDocumentCount(); i++) {
            DocumentLink employeeLink = employees.getDocumentLink( i );


            Query q = new Query();
            q.setAccessControl( ! requireEmployeeAccess );
            q.setDocumentType( "WorkingTime" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Date", ">=", new Value( allStart ) ) );
            q.add( Query.exp( "Date", "<=", new Value( allEnd ) ) );
            q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
            q.sort( "Presence", true );

            CollectionDocument wts = application.performQuery( q );
            Hashtable employeeData = (Hashtable) allData.get( employeeLink );

            if (employeeData == null) {
               employeeData = new Hashtable();
               allData.put( employeeLink, employeeData ); // indexed by day
            }

            for (int j=0; j < wts.getDocumentCount(); j++) {
               Document wt = wts.getDocument( j );
               Vector[] dayData = (Vector[]) employeeData.get( wt.stringValue( "Date" ) );

               if (dayData == null) {
                  dayData = new Vector[2];
                  employeeData.put( wt.stringValue( "Date" ), dayData );
               }

               if (dayData[1] == null) {
                  dayData[1] = new Vector();
               }
               dayData[1].addElement( wt );
            }
         }
      }


      return allData;
   }


   /**
    * Files each booking under the employee of its job and its date string, appending to slot 0 in
    * query order. Bookings whose job is not in employeeLookUp are dropped.
    */
   private void addSorted( 
      CollectionDocument timeTrackings, 
      Hashtable allData, // Hashtable<DocumentLink,Hashtable<String,Vector[]>> 
      Hashtable employeeLookUp
   ) {
      Collection<TimeTracking> tts = TimeTracking.getTimeTrackings( timeTrackings );
      for (TimeTracking tt : tts) {

         DocumentLink employeeLink = (DocumentLink) employeeLookUp.get( tt.getJobId() );
         if (employeeLink == null) continue;

         Hashtable employeeData = (Hashtable) allData.get( employeeLink ); // Hashtable<String,Vector[]>
         if (employeeData == null) {
            employeeData = new Hashtable();
            allData.put( employeeLink, employeeData );
         } // indexed by day

         Vector[] dayData = (Vector[]) employeeData.get( tt.getDate().getDateString() );
         if (dayData == null) {
            dayData = new Vector[2]; 
            employeeData.put( tt.getDate().getDateString(), dayData );
         }
         if (dayData[0] == null) {
            dayData[0] = new Vector();
         }
         dayData[0].addElement( tt );
      }

   }

   /**
    * The link is added before the unit is loaded, so a unit that cannot be loaded still counts as
    * a filter, just without its subunits. Load errors are ignored.
    */
   private void addUnit( DocumentLink unitLink, Vector allUnits ) {
      if (unitLink != null) {
         allUnits.addElement( unitLink );
         try {
            Document unit = application.getDocument( unitLink );
            if (unit.hasValue( "Subunits" )) {
               ValueList subUnits = unit.collectionValue( "Subunits" );
               for (int i = 0; i < subUnits.size(); i++) {
                  addUnit( subUnits.get( i ).documentLinkValue(), allUnits );
               }
            }
         }
         catch (AccessException ex) {
         }
         catch (DatastoreException ex) {
         }
      }
   }




   /**
    * Follows ParentProject links upward with access control off on each link and returns the last
    * project loaded, which is the top of the chain. If loading fails, the error is reported and
    * the last project loaded so far is returned; that is null when the first load fails.
    */
   public Document getTopProject( DocumentLink projectLink ) {

      Document project = null;
      for( ;  projectLink != null;  ) {
         projectLink.setAccessControl( false );

         try {
            project = application.getDocument( projectLink );
            projectLink = project.documentLinkValue( "ParentProject" );
         }
         catch (DataNotFoundException ex) {
            application.handleException(
               new ApplicationException(
                  new LocalizedString(
                     "Error", "Could not load ParentProject: '$0'", 
                     projectLink.toString()
                  )
               )  
            );
            break;
         }
         catch (Exception ex) {
            application.handleException( ex );
            break;
         }
      }

      return project;
   }


   /**
    * Registers this class under EmployeeChart with the action name PerformOccupationChart.
    */
   @Override
   public void registerChart() {
      ChartRegistry.registerChart( 
         "EmployeeChart", 
         "PerformOccupationChart", getClass() 
      );
   }
}
