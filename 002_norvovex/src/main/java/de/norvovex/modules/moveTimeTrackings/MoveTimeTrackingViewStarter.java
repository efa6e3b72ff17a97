/*
 * Collects a date range and a choice of employees and/or projects, checks the matching time bits,
 * and opens MoveTimeTrackingView only when no employee involved blocks the move. An employee
 * blocks when their tracking restriction date is missing or earlier than the range end. perform
 * builds the dialog's field Document and takes the period list from TrackAssessableTimeSettings
 * when that component supplies one. On OK, the listener validates the fields and calls checkTimes,
 * which queries time bits and returns the blocking employees together with links to the found time
 * bits. Blocking employees or an empty result are reported in a log and keep the dialog open;
 * otherwise createTemplate registers the MoveTimeBit type before the view receives the Document.
 */
package de.norvovex.modules.moveTimeTrackings;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.util.TrackAssessableTimeSettings;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MoveTimeTrackingViewStarter
    extends GeneralAction {

  /**
   * Builds the field Document, registers the listener and shows the dialog; no check runs until
   * the user confirms.
   */
  @Override
  public void perform( Object source ) {

    Document data = new Document( application );

    // Fallback range for a null default name: during month M, end becomes the last day of month
    // M-1 and start its first day. A name that is not null replaces both with the result of
    // DateUtils.createPeriod.
    DateTime end = new DateTime();
    end.set( Calendar.DAY_OF_MONTH, 1 );
    end.add( Calendar.DAY_OF_MONTH, -1 );

    DateTime start = new DateTime();
    start.set( Calendar.DAY_OF_MONTH, 1 );
    start.add( Calendar.MONTH, -1 );

    String defaultPeriod = NamedPeriod.LAST_CALENDAR_MONTH.getName();

    // This settings component decides which periods are offered; its getChartPeriodsMoveTime list
    // is read once per dialog.
    TrackAssessableTimeSettings settings =
            application.getComponentOfType(
            TrackAssessableTimeSettings.class );

    try {
      data.addValue( "ChartPeriod", new Value( defaultPeriod ), false );
      if ( defaultPeriod != null ) {
        TimePeriod period = DateUtils.createPeriod( defaultPeriod );
        start = period.getStart();
        end = period.getEnd();
      }
      ValueList chartPeriods = settings.getChartPeriodsMoveTime();
      // Without a configured list, the ChartPeriods collection is offered. Otherwise the
      // configured list is registered with the collection manager under ChartPeriodsReduced on
      // every call, and the field points to that name.
      if ( chartPeriods == null ) {
        data.setProperty( "ChartPeriod", "Collection", new Value(
            "ChartPeriods" ) );
      }
      else {
        String collectionName = "ChartPeriodsReduced";
        application.getCollectionManager().setCollection(
            collectionName,
            chartPeriods );
        data.setProperty( "ChartPeriod", "Collection", new Value(
            collectionName ) );
      }
      // Confirming a period sends the ConfirmChartPeriod command to the listener, which rewrites
      // Start and End.
      data.setProperty( "ChartPeriod", "OnConfirm", new Value(
          "actionEvent:ConfirmChartPeriod" ) );
      // Start and End begin as the default period, and checkTimes later uses them as the query
      // range.
      data.addValue( "Start", new Value( start, Value.TYPE_DATE ), false );
      data.addValue( "End", new Value( end, Value.TYPE_DATE ), false );
      // Employees is a select box of document links filled by the Employees query; checkTimes
      // matches each selected link against Job.Employee.
      data.addValue( "Employees", new Value( (byte)7 ), false );
      data.setProperty( "Employees", "Query", new Value(
          "Employees" ) );
      data.setProperty( "Employees", "DefaultType", new Value(
          "DOCUMENT_LINK" ) );
      data.setProperty( "Employees", "IsSelectBox", new Value( "1" ) );

      // A time bit matches a selected project when its job's project has that project as
      // TopProject, as checkTimes compares Project.TopProject.
      data.addValue( "Projects", new Value( (byte)7 ), false );
      data.setProperty( "Projects", "Query", new Value(
          "MoveTimeTrackingProjects" ) );
      data.setProperty( "Projects", "DefaultType", new Value(
          "DOCUMENT_LINK" ) );
      data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );

      // Jobs is hidden through Visible 0 and is not read by checkTimes.
      data.addValue( "Jobs", new Value( (byte)7 ), false );
      data.setProperty( "Jobs", "Query", new Value(
          "idql: Job: " ) );
      data.setProperty( "Jobs", "DefaultType", new Value(
          "DOCUMENT_LINK" ) );
      data.setProperty( "Jobs", "IsSelectBox", new Value( "1" ) );
      data.setProperty( "Jobs", "Visible", new Value( "0" ) );
    }
    catch ( DuplicateValueException ex ) {
    }

    String header = application.getCaption( "MoveTimes", "Move times" );
    String caption = application.getCaption( "MoveTimes",
        "Please state begin and end date, select employees and/or projects" );
    SimpleInputDialog dialog = new SimpleInputDialog(
        "<STRONG>" + header + "</STRONG>" + "<BR>" + caption,
        data, new ExtendedActionListener() {

          @Override
          public void actionPerformed( ActionEvent e ) throws Exception {

            // Fields are read from the view's Document, which holds the values the user entered.
            View view = (View)e.getSource();
            Document data = view.getDocument();

            if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
              view = (View)e.getSource();
              data = view.getDocument();
              String periodName = data.stringValue( "ChartPeriod" );
              if ( periodName != null ) {
                // LastYear is handed to createPeriod as LastCalendarYear; other names pass
                // unchanged.
                if ( periodName.equals( "LastYear" ) ) {
                  periodName = "LastCalendarYear";
                }
                TimePeriod period = DateUtils.createPeriod( periodName );
                data.setValue( "Start", period.getStart() );
                data.setValue( "End", period.getEnd() );
              }
              // Redisplay also runs when no period is chosen, showing the unchanged dates.
              view.redisplay();
            }

            if ( e.getActionCommand().equals( "OK" ) ) {

              // Start and End are checked one at a time, so each click reports only the first
              // missing one.
              if ( data.getValue( "Start" ).isNull() ) {
                String message = "Start has to be set";
                view.showDialog( new ViewDialog(
                    (byte)2, application.getCaption(
                    "Error", message ), null ) );
                return;
              }
              if ( data.getValue( "End" ).isNull() ) {
                String message = "End date has to be set";
                view.showDialog( new ViewDialog(
                    (byte)2, application.getCaption(
                    "Application", message ), null ) );
                return;
              }

              // Employees and projects are alternatives: either selection alone is enough, and the
              // OK is blocked only when both are empty.
              if ( data.collectionValue( "Projects" ).size() == 0 &&
                   data.collectionValue( "Employees" ).size() == 0 ) {
                String message = "At least one project or employee has"
                                 + " to be selected";
                view.showDialog( new ViewDialog(
                    (byte)2, application.getCaption(
                    "Application", message ), null ) );
                return;
              }

              // checkTimes returns the blocking employees at index 0 and the found time bit links
              // at index 1; both results decide whether the view may open.
              ValueList[] temp = checkTimes(
                  data,
                  data.dateValue( "Start" ),
                  data.dateValue( "End" ) );
              ValueList uncheckedEmployees = temp[ 0 ];
              ValueList foundTimes = temp[ 1 ];

              // Any blocking employee aborts the OK. The log holds an error header, one info line
              // per employee with their restriction date, and a closing error.
              if ( uncheckedEmployees.size() > 0 ) {

                MemoryLog log = new MemoryLog(
                    application.getLocalTime() );
                LocalizedString message = new LocalizedString(
                    "MoveTimes",
                    "Following employees did not yet have closed" +
                    " time tracking period:" );
                log.log(
                    LogLevel.ERROR,
                    message );

                for ( int i = 0; i < uncheckedEmployees.size(); i++ ) {

                  DocumentLink dl = uncheckedEmployees.get( i ).documentLinkValue();
                  dl.setAccessControl( false );

                  String dateRestriction = "";

                  try {
                    // The date string stays empty when the employee document is null, has no
                    // TrackingRestriction, or fails to load; a failure is logged and the loop
                    // moves on to the next employee.
                    Document empDoc = application.getDocument( dl );
                    if ( empDoc != null &&
                         !empDoc.getValue( "TrackingRestriction" ).isNull() ) {
                      dateRestriction =
                              empDoc.dateValue( "TrackingRestriction" ).
                              getDateString();
                    }
                  }
                  catch ( Exception ex ) {
                    application.log( ex );
                  }

                  // empName and dateRestriction fill the $0 and $1 placeholders of the message.
                  String empName = application.getCaption( dl, false );

                  LocalizedString messageI = new LocalizedString(
                      "MoveTimes",
                      "Tracking restriction date set in employee $0 : $1",
                      empName,
                      dateRestriction );
                  log.log(
                      LogLevel.INFO,
                      messageI );
                }

                LocalizedString message2 = new LocalizedString(
                    "MoveTimes",
                    "Dialogue may only be opened in case all "
                    + "employees have proper time tracking restriction dates" );
                log.log(
                    LogLevel.ERROR,
                    message2 );
                // Showing the log and returning keeps the dialog open, so the user can change the
                // range or the selection.
                view.showLog( log, false, false );
                return;
              }

              // A selection that matches no time bit also stops here, reported as No data found.
              if ( foundTimes.size() < 1 ) {
                MemoryLog log = new MemoryLog(
                    application.getLocalTime() );
                LocalizedString message = new LocalizedString(
                    "System",
                    "No data found" );
                log.log(
                    LogLevel.ERROR,
                    message );
                view.showLog( log, false, false );
                return;
              }
              // On success an empty log is shown in the dialog before the template is registered
              // and the view opened.
              MemoryLog log = new MemoryLog(
                  application.getLocalTime() );
              view.showLog( log, false, false );

              // Registered before MoveTimeTrackingView is built; the view receives the same
              // Document, including Start, End, Employees and Projects.
              createTemplate( application );

              application
                  .showView( new MoveTimeTrackingView( application, data ) );

              return;
            }

            // Cancel closes the dialog view; an exception from close is caught and not reported.
            if ( e.getActionCommand().equals( "Cancel" ) ) {
              try {
                application.close( view );
              }
              catch ( Exception ex ) {
              }
            }
          }
        } );

    // Only shows the dialog; validation, the time check and opening the view all happen in the
    // listener.
    application.show( dialog );
  }

////////////////////////////////////////////////////////////////////////////////

  public static void createTemplate( Application application ) {
    // Built only when getTemplate finds no MoveTimeBit template; each put call describes one field
    // as space-separated key=value pairs.
    if ( application.getTemplate( "MoveTimeBit" ) == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=MoveTimeBit" );
        dh.put( "FieldName=Job Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Job" );
        dh.put( "FieldName=Employee Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Employee" );
        dh.put( "FieldName=Date Type=DATE" );
        dh.put( "FieldName=Time Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=Start Type=TIME" );
        dh.put( "FieldName=End Type=TIME" );
        dh.put( "FieldName=Note Type=STRING" );
        // NewJob draws its choices from the bshclass collection, while Job, Employee and TimeBit
        // are plain links limited to their document types.
        dh.put( "FieldName=NewJob Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Job" +
                " Collection=bshclass:Collection_MoveTimeEmployeeJobs.java" );
        dh.put( "FieldName=Key Type=STRING" );
        dh.put( "FieldName=PeriodIndex Type=INTEGER" );
        dh.put( "FieldName=TimeBit Type=DOCUMENT_LINK" +
                " AllowedDocumentType=TimeBit" );
        // The field list becomes a Document that backs a template named Default, added as a
        // session template; a DuplicateValueException leaves it unregistered and is only logged.
        Document template = dh.getDocument( application );
        DocumentBasedTemplate dbt = new DocumentBasedTemplate(
            template,
            "Default",
            false );
        Templates.addSessionTemplate(
            application,
            "Default",
            dbt );
      }
      catch ( DuplicateValueException ex ) {
        application.log( ex );
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Helper methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Checks if dialogue may be opened. Dialogue may only be opened if all
   * involved employees have proper time tracking restriction dates.
   *
   * @param data filter data
   * @param start beginning of time range
   * @param end ending of time range
   * @return record of employees who have improper tracking restriction dates
   * and list of found time bits
   */
  private ValueList[] checkTimes(
      Document data,
      DateTime start,
      DateTime end ) {
    // uncheckedEmployees collects links to the employees who block the move, and foundTimes
    // receives a link for each time bit processed without an exception before it is added.
    ValueList uncheckedEmployees = new ValueList();
    ValueList foundTimes = new ValueList();
    ValueList projects = data.collectionValue( "Projects" );
    ValueList employees = data.collectionValue( "Employees" );
    Query query = Query.create(
        false,
        DocumentType.TIME_BIT );
    // A null start leaves out the lower date bound, so every time bit up to end matches; end is
    // added as the upper bound in every case.
    if ( start != null ) {
      query.add(
          "Date",
          ">=",
          new Value( start ) );
    }
    query.add(
        "Date",
        "<=",
        new Value( end ) );
    // Time bits with a Time of zero or less are excluded.
    query.add( Query.exp( DocumentType.TIME_BIT + ".Time",
                          ">",
                          new Value( 0d ) ) );
    // The -> expression joins each time bit's Job field, which makes Job.Employee and Job.Project
    // available to the conditions that follow.
    query.add( Query.exp( DocumentType.TIME_BIT + ".Job",
                          "->",
                          "Job" ) );
    int empSize = employees.size();
    // One equality on Job.Employee per selected employee, grouped into a single QueryExpression
    // created with false. With no employee selected, no employee condition is added.
    if ( empSize > 0 ) {
      QueryExpression[] qes1 = new QueryExpression[ empSize ];
      for ( int empIndex = 0; empIndex < empSize; empIndex++ ) {
        qes1[ empIndex ] = Query.exp( "Job.Employee",
                                      "=",
                                      employees.get( empIndex ) );
      }
      query.addQueryExpression( new QueryExpression(
          false,
          qes1 ) );
    }
    int projSize = projects.size();
    // The Project join is added only when projects are selected; one equality on
    // Project.TopProject per project is then grouped the same way as the employees.
    if ( projSize > 0 ) {
      query.add( Query.exp( "Job.Project",
                            "->",
                            "Project" ) );
      QueryExpression[] qes1 = new QueryExpression[ projSize ];
      for ( int projIndex = 0; projIndex < projSize; projIndex++ ) {
        qes1[ projIndex ] = Query.exp( "Project.TopProject",
                                       "=",
                                       projects.get( projIndex ) );
      }
      query.addQueryExpression( new QueryExpression(
          false,
          qes1 ) );
    }
    // Results are ordered by Date first and by Start within a date.
    query.sort( "Date", true );
    query.sort(
        "Start",
        true );
    // timesCD holds the matching time bits, and each one is processed on its own below.
    CollectionDocument timesCD = application.performQuery( query );
    // jobCache lives for the whole loop and is passed to every TimeTracking.getEmployee call, so
    // all lookups share it.
    Map<DocumentLink, Document> jobCache = new HashMap<DocumentLink, Document>();
    for ( int t = 0; t < timesCD.getDocumentCount(); t++ ) {
      try {
        Document timeBit = timesCD.getDocument( t );
        DateTime date = timeBit.dateValue( "Date" );
        Document employee = TimeTracking.getEmployee(
            timeBit,
            jobCache );
        // The link is added only after getEmployee returns, so a time bit whose employee lookup
        // throws is logged but not counted in foundTimes.
        foundTimes.add( new Value( timeBit.createDocumentLink() ) );
        // Time bits without a date, or with no employee found, still count as found but are never
        // checked against a restriction.
        if ( date != null ) {
          if ( employee != null ) {
            Value empValue = new Value( employee.createDocumentLink() );
            DateTime trackingRestriction = null;
            // A set restriction blocks when it is earlier than end. With end on the last day of a
            // month, a restriction on the 20th of that month gives compareTo below 0 and blocks,
            // while a restriction equal to end or later passes.
            if ( !employee.getValue( "TrackingRestriction" ).isNull() ) {
              trackingRestriction = employee.dateValue( "TrackingRestriction" );
              if ( trackingRestriction.compareTo( end ) < 0 ) {
                uncheckedEmployees.add( empValue,
                                        (byte)1 );
              }
            }
            else {
              // An empty TrackingRestriction blocks the employee in every case.
              uncheckedEmployees.add( empValue,
                                      (byte)1 );
            }
          }
        }
      }
      catch ( Exception ex ) {
        application.log( ex );
      }
    }
    // The descriptive sorting sets the order in which the blocking employees appear as info lines
    // in the log.
    uncheckedEmployees.sort( application.getDescriptiveSorting() );
    return new ValueList[]{ uncheckedEmployees, foundTimes };
  }
}
