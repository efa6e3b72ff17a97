/*
 * Collects a source and a target date range plus a project selection in an input dialog, then
 * opens MoveAssessableTimeView with those inputs. perform builds an in-memory Document whose
 * fields drive the dialog; captions, selection collections and confirm actions are stored as field
 * properties. The anonymous listener handles two kinds of command: a confirmed period, which
 * recomputes the dates from the period name, and OK, which validates the fields. After validation,
 * createTemplate registers the MoveAssesableTime document type when none is found, and only then
 * is the view created with the filled Document.
 */
package de.norvovex.modules.moveAssessableTime;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class MoveAssessableTimeViewStarter
    extends GeneralAction {

  /**
   * Builds the field Document, attaches the listener and shows the dialog; nothing is checked
   * until the user sends a command.
   */
  @Override
  public void perform( Object source ) {

    Document data = new Document( application );

    // Fallback range for a null default name. Setting day 1 and stepping back one day lands on the
    // last day of the previous month, and the start steps back one month from day 1. A call made
    // during month M therefore yields the first and last day of month M-1.
    DateTime end = new DateTime();
    end.set( Calendar.DAY_OF_MONTH, 1 );
    end.add( Calendar.DAY_OF_MONTH, -1 );

    DateTime start = new DateTime();
    start.set( Calendar.DAY_OF_MONTH, 1 );
    start.add( Calendar.MONTH, -1 );

    // When this name is not null, both the source and the target range are replaced by
    // DateUtils.createPeriod of it, so the fallback above matters only when getName returns null.
    String defaultPeriod = NamedPeriod.LAST_CALENDAR_MONTH.getName();

    try {
      // A DuplicateValueException from any addValue or setProperty here ends field setup early,
      // and every later field is then absent.
      data.addValue( "ChartPeriodSource", new Value( defaultPeriod ), false );
      if ( defaultPeriod != null ) {
        TimePeriod period = DateUtils.createPeriod( defaultPeriod );
        start = period.getStart();
        end = period.getEnd();
      }
      // Collection names the list of periods offered and CaptionsCategory the category used for
      // their labels. The text after the actionEvent: prefix of OnConfirm is the command the
      // listener below checks for.
      data.setProperty( "ChartPeriodSource", "Collection", new Value(
          "ChartPeriods" ) );
      data
          .setProperty(
          "ChartPeriodSource",
          "OnConfirm",
          new Value(
              "actionEvent:ConfirmChartPeriodSource" ) );
      data.setProperty( "ChartPeriodSource", "CaptionsCategory", new Value(
          "Value.ChartPeriod" ) );

      // The source dates start as the default period; the user can edit them directly or overwrite
      // them by confirming a period.
      data.addValue( "StartSource", new Value( start, Value.TYPE_DATE ), false );
      data.setProperty( "StartSource", "Caption", new Value( "Start" ) );

      data.addValue( "EndSource", new Value( end, Value.TYPE_DATE ), false );
      data.setProperty( "EndSource", "Caption", new Value( "End" ) );

      data.addValue( "ChartPeriodTarget", new Value( defaultPeriod ), false );
      // The period is recomputed from the same name, so the target range starts out identical to
      // the source range.
      if ( defaultPeriod != null ) {
        TimePeriod period = DateUtils.createPeriod( defaultPeriod );
        start = period.getStart();
        end = period.getEnd();
      }
      data.setProperty( "ChartPeriodTarget", "Collection", new Value(
          "ChartPeriods" ) );
      data
          .setProperty(
          "ChartPeriodTarget",
          "OnConfirm",
          new Value(
              "actionEvent:ConfirmChartPeriodTarget" ) );
      data.setProperty( "ChartPeriodTarget", "CaptionsCategory", new Value(
          "Value.ChartPeriod" ) );

      data.addValue( "StartTarget", new Value( start, Value.TYPE_DATE ), false );
      data.setProperty( "StartTarget", "Caption", new Value( "Start" ) );

      data.addValue( "EndTarget", new Value( end, Value.TYPE_DATE ), false );
      data.setProperty( "EndTarget", "Caption", new Value( "End" ) );

      // Projects is a select box of document links, limited to the Project type and filled by the
      // MoveAssessableTimeProjects query; OK requires at least one entry.
      data.addValue( "Projects", new Value( (byte)7 ), false );
      data.setProperty( "Projects", "Query", new Value(
          "MoveAssessableTimeProjects" ) );
      data.setProperty( "Projects", "DefaultType", new Value(
          "DOCUMENT_LINK" ) );
      data.setProperty( "Projects", "AllowedDocumentType", new Value(
          "Project" ) );
      data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );

      // Jobs is built the same way from a Job query, but Visible 0 hides it in the dialog.
      data.addValue( "Jobs", new Value( (byte)7 ), false );
      data.setProperty( "Jobs", "Query", new Value(
          "idql: Job: " ) );
      data.setProperty( "Jobs", "DefaultType", new Value(
          "DOCUMENT_LINK" ) );
      data.setProperty( "Jobs", "IsSelectBox", new Value( "1" ) );
      data.setProperty( "Jobs", "Visible", new Value( "0" ) );

      // Boolean option, false by default, that reaches the view only as part of the Document.
      data.addValue( "ShowManDays", new Value( false ), false );
      data.setProperty( "ShowManDays", "Caption", new Value( "Show as Persondays" ) );
    }
    catch ( DuplicateValueException ex ) {
    }

    String header = application.getCaption( "MoveTimes", "Move assessable times" );
    String caption = application.getCaption( "MoveTimes",
        "Please state begin and end date and select projects" );
    // The message is HTML: the header in bold, a line break, then the instruction. Both are
    // captions looked up under MoveTimes, with the English text as the default.
    SimpleInputDialog dialog = new SimpleInputDialog(
        "<STRONG>" + header + "</STRONG>" + "<BR>" + caption,
        data, new ExtendedActionListener() {

          @Override
          public void actionPerformed( ActionEvent e ) throws Exception {

            // Every command reads its fields from the view's Document, so it sees the values the
            // user entered.
            View view = (View)e.getSource();
            Document data = view.getDocument();

            if ( e.getActionCommand().equals( "ConfirmChartPeriodSource" ) ) {
              view = (View)e.getSource();
              data = view.getDocument();
              String periodName = data.stringValue( "ChartPeriodSource" );
              if ( periodName != null ) {
                // The name LastYear is handed to createPeriod as LastCalendarYear; every other
                // name is passed unchanged.
                if ( periodName.equals( "LastYear" ) ) {
                  periodName = "LastCalendarYear";
                }
                // The target selector receives the source name as stored, before that mapping. All
                // four date fields are then overwritten, so choosing a source period also discards
                // any target dates edited by hand.
                data.setValue(
                    "ChartPeriodTarget",
                    data.stringValue( "ChartPeriodSource" ) );
                TimePeriod period = DateUtils.createPeriod( periodName );
                data.setValue( "StartSource", period.getStart() );
                data.setValue( "EndSource", period.getEnd() );
                data.setValue( "StartTarget", period.getStart() );
                data.setValue( "EndTarget", period.getEnd() );
              }
              // Redisplay also runs when no period is selected, showing the unchanged fields.
              view.redisplay();
            }

            // Only the target dates change here; the source fields keep their values.
            if ( e.getActionCommand().equals( "ConfirmChartPeriodTarget" ) ) {
              view = (View)e.getSource();
              data = view.getDocument();
              String periodName = data.stringValue( "ChartPeriodTarget" );
              // With no target period chosen, the source period name is used instead, so the
              // target dates follow the source period.
              if ( periodName == null ) {
                periodName = data.stringValue( "ChartPeriodSource" );
              }
              if ( periodName != null ) {
                if ( periodName.equals( "LastYear" ) ) {
                  periodName = "LastCalendarYear";
                }
                TimePeriod period = DateUtils.createPeriod( periodName );
                data.setValue( "StartTarget", period.getStart() );
                data.setValue( "EndTarget", period.getEnd() );
              }
              view.redisplay();
            }

            if ( e.getActionCommand().equals( "OK" ) ) {

              // StartSource, EndSource, StartTarget and EndTarget are each required on their own.
              if ( data.getValue( "StartSource" ).isNull()
                  || data.getValue( "EndSource" ).isNull() || data.getValue(
                  "StartTarget" ).isNull()
                  || data.getValue( "EndTarget" ).isNull() ) {
                // One message covers all four dates, and the return keeps the dialog open.
                String message = "Begin and end date have to be set";
                view.showDialog( new ViewDialog(
                    (byte)2, application.getCaption(
                    "Application", message ), null ) );
                return;
              }

              // An empty Projects selection also returns early and keeps the dialog open.
              if ( data.collectionValue( "Projects" ).size() == 0 ) {
                String message = "At least one project has to be selected";
                view.showDialog( new ViewDialog(
                    (byte)2, application.getCaption(
                    "MoveTimes", message ), null ) );
                return;
              }

              // The template is registered before the view is built, and the view receives the
              // same Document the dialog edited.
              createTemplate( application );

              application
                  .showView( new MoveAssessableTimeView( application, data ) );

              return;
            }

            // Cancel closes the dialog view without reading the Document.
            if ( e.getActionCommand().equals( "Cancel" ) ) {
              try {
                application.close( view );
              }
              catch ( Exception ex ) {
              }
            }
          }
        } );

    // Only shows the dialog; validation and opening the view happen later in the listener.
    application.show( dialog );
  }

////////////////////////////////////////////////////////////////////////////////

  public static void createTemplate( Application application ) {
    // Skipped when the application already returns a template named MoveAssesableTime, so the
    // field list is built only when none is found.
    if ( application.getTemplate( "MoveAssesableTime" ) == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=MoveAssesableTime" );
        // Each put call describes one field as space-separated key=value pairs. Id is the key
        // field, filled through AutoNumber, and the Source and Target fields mirror each other for
        // project, job, time bit and date.
        dh.put( "FieldName=Id Type=STRING IsKey=1 AutoNumber=$UID" );
        dh.put( "FieldName=ProjectSource Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Project" );
        dh.put( "FieldName=JobSource Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Job" );
        dh.put( "FieldName=DateSource Type=DATE" );
        dh.put( "FieldName=EmployeeSource Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Employee" );
        dh.put( "FieldName=Note Type=STRING" );
        dh.put( "FieldName=TimeBitSource Type=DOCUMENT_LINK" +
                " AllowedDocumentType=" + DocumentType.TIME_BIT );
        dh.put( "FieldName=AssessableTime Type=FLOAT SubType=DURATIoN" );
        dh.put( "FieldName=ProjectTarget Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Project Query=" +
                "MoveAssessableTimeProjects" );
        // Target jobs, time bits and dates take their choices from the named bshclass collections,
        // while ProjectTarget uses the same project query as the dialog.
        dh.put( "FieldName=JobTarget Type=DOCUMENT_LINK" +
                " AllowedDocumentType=Job Collection=bshclass" +
                ":Collection_MoveAssessableTimeJobs.java" );
        dh.put( "FieldName=TimeBitTarget Type=DOCUMENT_LINK" +
                " AllowedDocumentType=" + DocumentType.TIME_BIT +
                " Collection=bshclass" +
                ":Collection_MoveAssessableTimeBits.java" );
        dh.put( "FieldName=DateTarget Type=STRING" +
                " Collection=bshclass" +
                ":Collection_MoveAssessableTimeDates.java" );
        dh.put( "FieldName=StartTarget Type=DATE" );
        dh.put( "FieldName=EndTarget Type=DATE" );
        // The field list becomes a Document that backs a template named Default, which is then
        // added as a session template for the application.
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
        // A duplicate value during building leaves the template unregistered; the exception is
        // only logged.
        application.log( ex );
      }
    }
  }
}
