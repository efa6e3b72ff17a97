/*
 * Runs the absence-application Gantt dialog. Action handlers read the dialog document's fields
 * into an AbsenceApplicationRequest, pass it to AbsenceApplicationManager and show the returned
 * reply as a message, an error or a log. Applying and removing each run in two steps: a first
 * check ends in a yes/no dialog, and the answer's handler rebuilds the request and performs the
 * second step. When applying, the manager is handed a workflow-start callback that clears inputs,
 * commits and refreshes day counts once the workflow has begun. The controller also answers its
 * own job and presence access questions with fixed values, lists the employee's delegations and
 * produces absent-times sheets.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.multiselect.MultiSelect;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.multiselect.QueryMultiSelect;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;
import com.cyteto.v20.workflow.gui.WorkflowCommentOnInit;

import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.impl.StandardGanttDialogController;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.JobAccessProvider;
import de.norvovex.tracking_2.PresenceAccessProvider;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

public class AbsenceGanttDialogController
    extends StandardGanttDialogController
    implements JobAccessProvider, PresenceAccessProvider, ProjectileWorkflowAcl
{


  private static final long serialVersionUID = 1L;
  /**
   * Looked up once in the constructor and passed to every AbsenceApplicationManager call below.
   */
  private Projectile projectile;

  public
  AbsenceGanttDialogController(
      WebBasedApplication application,
      AbsenceGanttDialogModel model,
      GanttDialog dialog
        )
  {
    super( application, model, dialog );
    projectile = application
      .getComponentOfType( Projectile.class );
  }

  /**
     Apply for an absence.
   **/
  public void applyForAbsence(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    // Removes the log of any earlier attempt so that only this check's log stays visible.
    if ( source.getLogView() != null )
    {
      source.removeLog();
    }

    // Built from ApplyFrom/ApplyTo (forDelete false), not from the removal fields.
    AbsenceApplicationRequest request
        = createRequest( source, false );
    // Step 1 only checks the request; nothing is booked until the user answers yes in the dialog
    // shown below.
    AbsenceApplicationReply reply = AbsenceApplicationManager
      .applyForAbsenceStep1( request, projectile );

    showReply( source, reply );


    // Workflow confirmation yes/no
    if ( reply.ok ) {

      // Taken from the request rather than re-read from the document, so that the text matches the
      // values stored into the view for the answer handler.
      WorkingTimeType absenceType = request.absenceType;
      DateTime start = request.start;
      DateTime end = request.end;
      LocalizedString msg
          = new LocalizedString(
              "Holiday",
              "Please confirm application for $0: $1 - $2",
              application.getCaption(
                  "Value.Presence",
                  absenceType.getName() ),
              start.getDateString(),
              end.getDateString() );


      // Scheduled vacation and its half-day form ask to confirm a creation rather than an
      // application; both branches build the same text.
      if ( absenceType == WorkingTimeType.SCHEDULED_VACATION ) {
        msg = new LocalizedString(
            "Holiday",
            "Please confirm creation of $0: $1 - $2",
            application.getCaption(
                "Value.Presence",
                absenceType.getName() ),
            start.getDateString(),
            end.getDateString() );

      } else if ( absenceType == WorkingTimeType.HALF_SCHEDULED_VACATION ) {
        msg = new LocalizedString(
            "Holiday",
            "Please confirm creation of $0: $1 - $2",
            application.getCaption(
                "Value.Presence",
                absenceType.getName() ),
            start.getDateString(),
            end.getDateString() );
      }


      // The answer comes back as the ConfirmApplication action event.
      ViewDialog confirmation = new ViewDialog(
          (byte) 4,
          msg.toString( application ),
          "actionEvent:ConfirmApplication",
          ViewDialog.yesNoOptions(),
          ViewDialog.yesNoCaptions( application ) );

      // Must run before the dialog is shown: confirmApplicationYes rebuilds the request from the
      // view with fromView and does not read the input fields again.
      request.intoView( source );

      source.showDialog( confirmation );
    }

  }



  /**
     For apply and removal
   **/
  private AbsenceApplicationRequest
  createRequest(
      View source,
      boolean forDelete )
  {
    // Shared by apply, removal and sheet generation; forDelete only selects which period fields
    // are read.
    Document document = source.getDocument();
    AbsenceApplicationRequest request
      = new AbsenceApplicationRequest();

    if ( forDelete ) {

      // The removal period comes from RemoveFrom/RemoveTo or, if set, from ToDeleteAbsences; when
      // neither yields a period, start and end stay unset.
      TimePeriod period = getDeletePeriod( document );
      if ( period != null ) {
        request.start = period.getStart();
        request.end = period.getEnd();
      }

    } else {

      request.start = document.dateValue(
          "ApplyFrom" );
      request.end = document.dateValue(
          "ApplyTo" );
    }

    // Null when the Employee link cannot be followed; see getEmployee.
    request.employee = getEmployee( document );
    // Null when no valid absence type is chosen; in that case the error has already been shown on
    // the view.
    request.absenceType = getRelevantWorkingTimeType( source );

    request.comment
      = document.stringValue(
          "Comment" );

    request.remainingHoliday = document.doubleValue(
        "RemainingHolidays" );

    // Set only when the field exists, so documents without it keep the request's default.
    if ( document.hasValue(
        "MandatoryLeave" ) )
    {
      request.mandatoryLeave
        = document.booleanValue(
            "MandatoryLeave" );
    }

    // The controller itself answers the access questions; see the fixed overrides further down.
    request.jobAccessProvider = this;
    request.presenceAccessProvider = this;

    return request;
  }

  /**
     Display message, show log
   **/
  private void showReply(
      View source,
      AbsenceApplicationReply reply )
  {
    // A reply message is shown as information when ok and as an error otherwise; the log is shown
    // independently of ok.
    if ( reply.message != null ) {

      if ( reply.ok ) {
        source.showMessage( reply.message );
      } else {
        source.showError( reply.message );
      }
    }

    if ( reply.getLog() != null ) {
      source.showLog(
          reply.getLog(), false, false );
    }
  }


  /**
     Confirm absence
   **/
  public void confirmApplicationYes(
      ActionEvent actionEvent,
      View source ) throws BsmException
  {
    // Reads back the request that applyForAbsence stored into the view before showing the
    // confirmation dialog.
    AbsenceApplicationRequest request =
      AbsenceApplicationRequest.fromView( source );
    final Document document = source.getDocument();

    // Each extra field is copied only when it exists and is non-null, so a document without
    // EF1–EF3 leaves the request's defaults untouched.
    if ( document.hasValue(
        "EF1" ) &&
        !document.getValue(
            "EF1" ).isNull() )
    {
      request.extraField1
        = document.stringValue(
            "EF1" );
    }
    if ( document.hasValue(
        "EF2" ) &&
        !document.getValue(
            "EF2" ).isNull() )
    {
      // EF2 is passed on as the getTime() value of its DateTime rather than as the DateTime
      // itself.
      request.extraDate
        = document.dateValue(
            "EF2" ).getTime();
    }

    if ( document.hasValue(
        "EF3" ) &&
        !document.getValue(
            "EF3" ).isNull() )
    {
      request.extraField3
        = document.stringValue(
            "EF3" );
    }


    // Callback fired through wasStarted; it reads request and source from its own key/value store
    // and hands them to afterStart on this controller.
    AbstractAfterWorkflowStart afterStart = new AbstractAfterWorkflowStart(
        application,
        document ) {

      public void wasStarted() {

        AbsenceApplicationRequest request = (AbsenceApplicationRequest)
            get( "request" );
        View source =
            (View) get( "source" );
        AbsenceGanttDialogController.this.afterStart( this.document,
            request,
            source );

      }

    };

    // Both values are set before step 2 runs, because the callback reads them back by these keys.
    afterStart.set( "source", source );
    afterStart.set( "request", request );
    // The callback reaches the manager only through the request.
    request.afterStart = afterStart;

    AbsenceApplicationReply reply;
    // Step 2 performs the application; its reply is shown here, and afterStart shows a second
    // reply of its own.
    reply = AbsenceApplicationManager
        .applyForAbsenceStep2( request, projectile );

    showReply( source, reply );

  }


  private void afterStart(
      Document document,
      AbsenceApplicationRequest request,
      View source
  ){

    // A separate reply that collects only the output of the sheet printing below.
    AbsenceApplicationReply reply = new AbsenceApplicationReply();

    ProjectWorkflowConfig projectWorkflowConfig =
        application.getComponentOfType( ProjectWorkflowConfig.class );


    try {
      // The apply dates are cleared only when the absent-times-sheet button is hidden; otherwise
      // they are kept, because generateAbsentTimesSheet reads ApplyFrom/ApplyTo again.
      if ( projectWorkflowConfig.getShowButtonAbsentTimesSheet() == false ) {
        document.setValue( "ApplyFrom", new Value( Value.TYPE_DATE ) );
        document.setValue( "ApplyTo", new Value( Value.TYPE_DATE ) );
      }

      // The sheet is printed and sent only when the configuration names a group.
      String sendGroup = projectWorkflowConfig.getSendAbsentSheetToGroup();
      if ( sendGroup != null ) {
        AbsenceApplicationManager.printAbsentTimesSheet( request,
            true,
            sendGroup,
            reply );
      }
      // Commits first; the day totals and the started flag are then set on the document
      // afterwards.
      commit();
      AbsenceApplicationView.calculateDays( document, request.employee );
      AbsenceApplicationView.setAbsenceApplicationStarted( document, request.employee, true, source );

      // Views implementing WorkflowCommentOnInit are re-shown from the GUI history; for an
      // application that is not a ServletApplication the list stays empty and nothing is shown.
      Collection<View> views = new ArrayList<View>();
      if ( application instanceof ServletApplication ) {
        views = ((ServletApplication) application).getGuiHistoryManager().getViewsImplementing( WorkflowCommentOnInit.class );
      }
      for ( View view : views ) {
        application.show( view );
      }
      if ( source.getLogView() != null ) {
        source.removeLog();
      }
      showReply( source, reply );

    } catch ( BaseIOException ex ) {
      // Wrapped unchecked because wasStarted, which calls this method, declares no checked
      // exceptions.
      throw new RuntimeException( ex );
    }
  }

  /**
       Will show error message if no absence is selected.
   **/
  private WorkingTimeType getRelevantWorkingTimeType( View source )
  {
    // Returns null in two cases, an empty ChoiceOfAbsence and a name that forName does not know;
    // both show the same error.
    WorkingTimeType relevantWorkingTimeType = null;

    Document document = source.getDocument();

    String choice = "";

    if ( !document.getValue(
        "ChoiceOfAbsence" ).isNull() )
    {

      choice = document.stringValue(
          "ChoiceOfAbsence" );

      try
      {
        // forName signals an unknown name with ClassNotFoundException.
        relevantWorkingTimeType = WorkingTimeType
            .forName( choice );
      } catch ( ClassNotFoundException ex )
      {
        source.showError( "Holiday",
            "Please select an absence type" );
      }
    } else
    {
      source.showError( "Holiday",
          "Please select an absence type" );
    }

    return relevantWorkingTimeType;
  }

  /**
     Calculate absence days and commit
   **/
  @Override
  public void confirm(
      ActionEvent actionEvent,
      View source ) throws BsmException
  {
    // Recomputes the day totals before committing, so the saved document carries current counts;
    // the employee may be null if the link cannot be followed.
    Document document = source.getDocument();
    Employee employee = getEmployee( document );

    AbsenceApplicationView.calculateDays( document, employee );

    commit();
  }


  public void selectForApplication(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    // Copy holiday to input fields for applying
    final Document document = source.getDocument();


    // Parses the text of the SheduledVacation field (spelled as it stands). A ": " anywhere marks
    // a half-day entry and drops everything up to it; then "A - B" gives the dates, and an
    // optional " - text" gives the comment. Example: "x: A - B - note" gives half day, ApplyFrom
    // "A", ApplyTo "B" and Comment "note"; "A - B -" gives ApplyTo "B" through the " -" fallback.
    String periodString
        = document.stringValue( "SheduledVacation" );

    if ( periodString != null )
    {
      boolean isHalf = false;

      int typeSep = periodString.indexOf( ": " );
      if ( typeSep != -1 )
      {
        isHalf = true;
        periodString = periodString.substring( typeSep + 2 );
      }

      // Without a " - " separator nothing is copied at all.
      int sep = periodString.indexOf( " - " );

      if ( sep != -1 )
      {

        String date1String = periodString.substring( 0, sep );

        periodString = periodString.substring( sep + 3 );

        String date2String = periodString;
        sep = periodString.indexOf( " - " );
        String commentString = null;

        if ( sep != -1 )
        {
          date2String = periodString.substring( 0, sep );
          commentString = periodString.substring( sep + 3 );
        } else if ( sep == -1 )
        {
          sep = periodString.indexOf( " -" );
          if ( sep != -1 )
          {
            date2String = periodString.substring( 0, sep );
          }
        }


        // The date parts are set as strings, exactly as they were cut from the text.
        document.setValue( "ApplyFrom", date1String );
        document.setValue( "ApplyTo", date2String );
        if ( isHalf )
        {
          // The choice is stored as the name of the approved variant of the type, not as the
          // scheduled type itself.
          document.setValue(
              "ChoiceOfAbsence",
              WorkingTimeType.getApprovedType(
                  WorkingTimeType.HALF_SCHEDULED_VACATION ).getName() );
        } else
        {
          document.setValue(
              "ChoiceOfAbsence",
              WorkingTimeType.getApprovedType(
                  WorkingTimeType.SCHEDULED_VACATION ).getName() );
        }
        // An existing Comment is overwritten only when the text carried a comment part.
        if ( commentString != null )
        {
          document.setValue( "Comment", commentString );
        }
      }
    }
  }

  /**
     Abort absence
   **/
  public void confirmApplicationNo(
      ActionEvent actionEvent,
      View source ) throws BsmException
  {
    // The "no" answer only clears the log of the check; nothing stored in the view or the document
    // is used.
    if ( source.getLogView() != null ) {
      source.removeLog();
    }
  }



  /**
     Remove absence
   **/
  public void removeAbsence(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    // Built with forDelete true, so the period comes from the removal fields.
    AbsenceApplicationRequest request
        = createRequest( source, true );
    // Step 1 checks the removal and reports through reply.workflow whether a workflow is needed,
    // which selects the dialog below.
    AbsenceApplicationReply reply = AbsenceApplicationManager
      .removeAbsenceStep1( request, projectile );

    showReply( source, reply );
    if ( !reply.ok ) {
      return;
    }

    // Show confirmation dialog, depending on
    // workflow existing or not

    if ( reply.workflow ) {
      // Workflow branch: the request is not stored into the view, so removalAbsenceWorkflowYes
      // rebuilds it from the document fields.
      LocalizedString msg = new LocalizedString(
          "Holiday",
          "Please confirm application for removal "
          + "of $0: $1 - $2",
          application.getCaption(
              "Value.Presence",
              request.absenceType.getName() ),
          request.start.getDateString(),
          request.end.getDateString() );
      ViewDialog confirmation = new ViewDialog(
          (byte) 4,
          msg.toString( application ),
          "actionEvent:RemovalAbsenceWorkflow",
          ViewDialog.yesNoOptions(),
          ViewDialog.yesNoCaptions( application ) );

      source.showDialog( confirmation );

    } else {

      // Branch without a workflow: the answer arrives as the RemoveAbsence action event.
      LocalizedString msg = new LocalizedString(
          "Holiday",
          "Please confirm removal of $0: $1 - $2",
          application.getCaption(
              "Value.Presence",
              request.absenceType.getName() ),
          request.start.getDateString(),
          request.end.getDateString() );
      ViewDialog confirmation = new ViewDialog(
          (byte) 4,
          msg.toString( application ),
          "actionEvent:RemoveAbsence",
          ViewDialog.yesNoOptions(),
          ViewDialog.yesNoCaptions( application ) );

      // Stored so that removeAbsenceYes can rebuild the request with fromView.
      request.intoView( source );

      source.showDialog( confirmation );
    }
  }


  /**
     Remove absence, no workflow
   **/
  public void removeAbsenceYes(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    AbsenceApplicationRequest request
      = AbsenceApplicationRequest.fromView( source );

    // Performs the removal directly; on failure the reply has already been shown and nothing is
    // cleared or committed.
    AbsenceApplicationReply reply
      = AbsenceApplicationManager
      .removeAbsenceStep2_noWorkflow( request, projectile );
    showReply( source, reply );
    if ( !reply.ok ) {
      return;
    }

    ProjectWorkflowConfig projectWorkflowConfig =
        application.getComponentOfType( ProjectWorkflowConfig.class );

    Document document = source.getDocument();
    // The removal dates are cleared only when the sheet button is hidden, because
    // generateAbsentTimesSheetDelete reads RemoveFrom/RemoveTo again.
    if ( projectWorkflowConfig.getShowButtonAbsentTimesSheet() == false ) {

      document.setValue( "RemoveFrom", new Value( Value.TYPE_DATE ) );
      document.setValue( "RemoveTo", new Value( Value.TYPE_DATE ) );

    }
    // Commits first; day totals and the deletion-started flag are set on the document afterwards.
    commit();

    Employee employee = request.employee;
    AbsenceApplicationView.calculateDays( document, employee );

    AbsenceApplicationView.setAbsenceDeletionStarted( document, employee, true, source );

    if ( source.getLogView() != null && reply.ok ) {
      source.removeLog();
    }
  }


  /**
     Remove absence,workflow
   **/
  public void removalAbsenceWorkflowYes(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    // Rebuilt from the document fields, because removeAbsence did not store the request in the
    // view for the workflow branch.
    AbsenceApplicationRequest request
        = createRequest( source, true );
    AbsenceApplicationManager.removeAbsenceStep2_withWorkflow(
        request,
        projectile );

    Document document = source.getDocument();
    document.setValue( "ApplyFrom", new Value( Value.TYPE_DATE ) );
    document.setValue( "ApplyTo", new Value( Value.TYPE_DATE ) );

    // Commits the cleared ApplyFrom/ApplyTo values.
    commit();
  }


  /**
     Open check dialog, generate absent times sheet
   **/
  public void generateAbsentTimesSheet(
      ActionEvent actionEvent,
      View source )
      throws BsmException
  {
    // Sheet for an application: the request comes from the apply fields and is passed with create
    // true.
    AbsenceApplicationRequest request = createRequest( source, false );
    // The dates are checked first; the sheet is printed only if that check passes.
    AbsenceApplicationReply reply = AbsenceApplicationManager
      .checkDates( request, true, false, projectile );

    if ( reply.ok ) {
      final boolean create = true;
      // Passing no group, unlike afterStart, leaves the result to be read from reply.fileset and
      // opened in a "_new" target.
      AbsenceApplicationManager.printAbsentTimesSheet(
          request, create, null, reply );

      if ( reply.fileset != null ) {

        FilesetView fsView = new FilesetView(
            application,
            application.getCaption( "Application", "Fehlzeitenmeldung" ),
            reply.fileset,
            "_new"
                );
        application.show( fsView );
      }
    }

    // The reply is shown on the view that is current after the fileset view may have been shown,
    // not on source.
    showReply( application.getCurrentView(), reply );
  }


  public void generateAbsentTimesSheetDelete(
        ActionEvent actionEvent,
        View source )
            throws BsmException
  {
      // Same as generateAbsentTimesSheet, but with the removal period and create false.
      AbsenceApplicationRequest request = createRequest( source, true );
      AbsenceApplicationReply reply = AbsenceApplicationManager
        .checkDates( request, true, false, projectile );

      if ( reply.ok ) {
        final boolean create = false;
        AbsenceApplicationManager.printAbsentTimesSheet(
            request, create, null, reply );

        if ( reply.fileset != null )  {
          FilesetView fsView = new FilesetView(
              application,
              application.getCaption( "Application", "Fehlzeitenmeldung" ),
              reply.fileset,
              "_new"
                  );
          application.show( fsView );
        }
      }

      showReply( application.getCurrentView(), reply );
  }



  /**
     Retrieve mapped employee document,
     skip if not visible or not existing
   **/
  private Employee getEmployee( Document document )
  {
    Employee employee = null;
    try
    {
      // AccessException yields null without logging; DatastoreException is logged and also yields
      // null, so callers must accept a null employee.
      Document employeeDoc = document.followLink(
          "Employee",
          false );
      if ( employeeDoc != null )
      {
        employee = new EmployeeDocument( employeeDoc );
      }
    } catch ( AccessException ex )
    {
    } catch ( DatastoreException ex )
    {
      application.log( ex );
    }
    return employee;
  }


  /**
   * Fixed answers for the provider interfaces: a constant presence access, tracking allowed for
   * every branch, no job that exists or is accessible, and every day counted as closed.
   */
  @Override
  public
  int getPresenceAccess()
  {
    return 9;
  }


  @Override
  public boolean checkAllowTrackingOfPresence(
      String branch )
  {
    return true;
  }


  @Override
  public
  int getJobAccess( String s )
  {
    return -1;
  }


  @Override
  public boolean jobExists(
      String job,
      String branch )
  {
    return false;
  }


  @Override
  public
  int getJobIndexInternal( String s )
  {
    return 0;
  }


  @Override
  public
  Document getJobInternal( int i )
  {
    return null;
  }


  @Override
  public boolean isJobClosed(
      String branch,
      DateTime day )
  {
    return true;
  }


  public void manageDelegations( ActionEvent actionEvent,
      View source ) throws BsmException {
    // Lists the Delegation documents whose Delegator links to the model's employee.
    Query installedQuery = Query.create( true, "Delegation" );

    // The link is built from the model employee's id; model.getEmployee() must therefore be
    // non-null here.
    DocumentLink employeeLink = new DocumentLink( "Default", "Employee",
        new Value( model.getEmployee().getId() ) );


    installedQuery.add( Query.exp( "Delegator", "=", new Value( employeeLink ) ) );

    LocalizedString matchCaption = new LocalizedString( "Delegation", "My delegations" );

    // The GUI5 front end shows the query result as a list document; otherwise the shared
    // MultiSelectPane is reconfigured for it.
    if ( application.gui5() ) {
      installedQuery.setName( matchCaption.toString( application ) );
      CollectionDocument result = application.performQuery( installedQuery );

      Gui5Application gui5Application = ( Gui5Application ) application;
      gui5Application.showListDocument(
          gui5Application.getCurrentTransaction(),
          result,
          null );
    } else {
      QueryMultiSelect querySelect
          = new QueryMultiSelect( application, matchCaption, installedQuery );
      MultiSelect installedSelect = new MultiSelect( querySelect );
      installedSelect.setShowReload( true );

      // Multiselect configuration

      MultiSelectPane multiSelectPane = application.getComponentOfType(
          MultiSelectPane.class );
      // Clears other selections, so this query is the only one in the pane.
      multiSelectPane.clearAllSelections();
      multiSelectPane.addSelection( installedSelect );

      // The New action is offered only when the user may create Delegation documents.
      if ( application.getUser().getCreatableDocuments( application.getAccessManager() ).contains(
          "Delegation" ) ) {
        multiSelectPane
            .getCollectionField()
            .setProperty(
                "NewAction",
                "pico:de.norvovex.delegation.CreateNewDelegation" );
        multiSelectPane.getCollectionField().setProperty( "ShowNew", true );
      } else {
        multiSelectPane.getCollectionField().setProperty( "ShowNew", false );
      }

      multiSelectPane.getCollectionField().setProperty(
          "AllowedDocumentType",
          "Delegation" );

      multiSelectPane.getCollectionField().setProperty(
          "ColumnConfig",
          "Start ASC, End, Delegates" );

      multiSelectPane.getCollectionField().setProperty( "ShowRemove",
          false );
      multiSelectPane.getCollectionField().setProperty( "ShowCut", false );
      multiSelectPane.getCollectionField().setProperty( "ShowPaste", false );
      multiSelectPane.getCollectionField().setProperty( "ShowCopy", false );
      multiSelectPane.getCollectionField().setProperty( "ShowQuickSearch", false );

      multiSelectPane.getCollectionField().setProperty( "ListShowCheckBox",
          false );
      multiSelectPane.getCollectionField().setProperty( "Invert", false );
      if ( application.isJavascriptEnabled() ) {
        multiSelectPane.getCollectionField().setProperty( "ListShowType",
            false );
      }
      multiSelectPane.getCollectionField().setProperty( "ListShowIndex", false );
      multiSelectPane.getCollectionField().setProperty( "ShowFind", false );

      MenuPaneTag menuPaneTag = application.getComponentOfType(
          MenuPaneTag.class );
      // The pane is reloaded before the menu is redisplayed, so the menu shows the new selection.
      multiSelectPane.reload();
      menuPaneTag.redisplay();
    }
  }

  private TimePeriod getDeletePeriod( Document document ) {

    // A period from the fields is built only when both RemoveFrom and RemoveTo are set.
    TimePeriod period = null;
    DateTime start = document
      .dateValue( "RemoveFrom" );
    DateTime end = document
      .dateValue( "RemoveTo" );
    if ( start != null && end != null ) {
      period = new TimePeriod( start, end );
    }

    // applied absences selected -take precedence
    if ( document.hasValue(
        "ToDeleteAbsences" ) &&
        !document.getValue(
            "ToDeleteAbsences" )
            .isNull() ) {

      // Text in ToDeleteAbsences replaces any period taken from the date fields.
      period = TimePeriod.parse(
          document.stringValue(
              "ToDeleteAbsences" ),
          null, (byte) 5 );
    }

    return period;
  }

}
