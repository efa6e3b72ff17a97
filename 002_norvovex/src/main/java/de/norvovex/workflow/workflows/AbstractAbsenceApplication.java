/*
 * Runs an absence application as a workflow, from the request through the ballot to approval or
 * rejection. The static start method packs dates, absence type, comment, extra fields and the
 * mandatory-leave flag into an argument map, picks a workflow config (past, training or regular)
 * and hands everything to WorkflowStarting. At level 1, initActions copies those transient
 * arguments into the instance's persisted context data under fixed keys (employeeLink, startDate,
 * endDate, absenceType, EF1 to EF3, mandatory_leave) and applies for the absence. approvalActions,
 * rejectionActions, performExtraAction and the instance marker all read those same keys back.
 * reloadActionsAndFields rebuilds the extra ballot actions and displayed fields, and
 * performExtraAction dispatches on their names to a holiday and flex-time summary, an absence
 * sheet, two chart dialogs or a delegation report.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.access.BallotActionKey;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.cyteto.v20.workflow.base.SimpleWorkflowProperties;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.charts.CalendarOverviewChart;
import de.norvovex.charts.capacityCharts.ProjectUtilizationChart;
import de.norvovex.charts.employeeCharts.UtilizationChart;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.absence.application.AbsenceApplicationManager;
import de.norvovex.tracking.absence.application.AbsenceApplicationReply;
import de.norvovex.tracking.absence.application.AbsenceApplicationRequest;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.util.InvalidDateException;
import de.norvovex.util.QueryUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
This workflow authorizes absence applications.
The concrete absence application workflows are only variations of this workflow.
*/
public abstract class AbstractAbsenceApplication
    extends com.cyteto.v20.workflow.base.AbstractWorkflowClass
    implements ProjectileWorkflowStandards
{
    /**
     * Names of the extra ballot actions; reloadActionsAndFields creates Actions with these names
     * and performExtraAction matches them by string equality, so a renamed constant changes both
     * sides together. REMAINING_HOLIDAY_LINE never becomes a ballot action; it serves only as the
     * ACL key for the "remaining holidays after approval" line of the summary message.
     */
    private static final String
        REMAINING_HOLIDAY       = "RemainingHoliday",
        REMAINING_HOLIDAY_LINE  = "RemainingHolidayAfterApproval",
        ABSENCE_SHEET           = "AbsenceSheet",
        UTILIZATION_CHART       = "UtilizationChart",
        CALENDAR_OVERVIEW_CHART = "CalendarOverviewChart",
        DELEGATES               = "Delegates"
        ;

    /**
     * Name of an Action that is built only to ask the ACL whether the flex-time line for the
     * application date is printed; it is never added to extraActions.
     */
    private static final String FLEX_TIME_ACCOUNT_APPLICATION
        = "FlexibleTimeAccountForApplicationDate";

    /**
     * Shared by every call on this workflow object; it renders dates for instance markers as eight
     * digits (year, month, day) with no time part, so two markers for the same days compare equal
     * whatever the time of day.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Builds the initial action and field lists, then sets the message pattern whose placeholders
     * are the persisted keys employeeLink, absenceType, startDate and endDate.
     */
    public AbstractAbsenceApplication( Application application, String workflowName )
    {
        super( application.getComponentOfType( Voters.class ), application, workflowName );
        // reloadActionsAndFields needs an application to look up templates and components, and a
        // ComponentApplication for the same client id serves that purpose during construction.
        ComponentApplication ca = new ComponentApplication( application.getClientId() );
        // With a null delegator isDelegate stays false, so the initial lists are built with show =
        // true and are only reduced by the voting template's Hide settings.
        reloadActionsAndFields( ca, null );
        setMessagePattern( new LocalizedString(
            "Workflow",
            "$employeeLink, $absenceType from $startDate to $endDate" ) );
    }

    @Override
    public List<Action> getActions()
    {
        // Returns the inherited list that the last reloadActionsAndFields call replaced; the list
        // is rebuilt as a new object on every reload, not cleared.
        return extraActions;
    }

    /**
     * Dispatches on the action name; unknown names do nothing. The first four branches catch every
     * Exception and only log it, so the user sees no result instead of an error, while the
     * delegation branch catches only WorkflowException.
     */
    @Override
    public void performExtraAction(
        Action action,
        Ballot ballot,
        ContextData contextData )
    {
        if ( action.getName().equals( REMAINING_HOLIDAY ) )
        {
            try
            {
                // All dates come from the persisted context data written by initActions, so this
                // branch only works once level 1 has run.
                Date startDate = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
                DateTime start = new DateTime( startDate );
                // startInclusive is the start moved one day forward (a start on the 10th gives the
                // 11th); the remaining-holiday and application-date flex-time calculations use
                // this later day as their reference.
                DateTime startInclusive = new DateTime( startDate );
                startInclusive.add( Calendar.DAY_OF_MONTH, 1 );
                Date endDate = contextData.unpersist( "endDate" ).dateTimeValue().getTime();

                Application application = contextData.getApplication();
                Projectile projectile = application.getComponentOfType( Projectile.class );
                Employee employee =
                    AbstractProjectileFunction.getEmployee(
                        contextData.getInitiator(), contextData );
                // now keeps the time of day and is used only to print the current date;
                // nowInclusive, after setMidnight(true), is the reference for the current
                // flex-time account.
                DateTime now = application.getLocalTime().now();
                DateTime nowInclusive = application.getLocalTime().now();
                nowInclusive.setMidnight( true );

                // The printed rest holiday is holidayAccount minus takenHolidays, both evaluated
                // at startInclusive.
                double holidayAccount     = employee.calculateRemainingHoliday( startInclusive, false, false );
                double takenHolidays      = AbsenceApplicationView.findRemainingVacation(
                    startInclusive, employee, false );
                // appliedForHolidaysThisYear sums applied-for days over the whole calendar year of
                // the start; appliedForHolidays counts only the days inside this request's start
                // and end.
                double appliedForHolidaysThisYear  = 0.0;
                double appliedForHolidays = 0.0;

                // Flex time account for application date, if possible. Otherwise only flex time account.
                Document empDoc = ((EmployeeDocument) employee).getDocument();
                de.norvovex.project.Employee empUtil = new de.norvovex.project.Employee( empDoc );
                // Both flex-time accounts begin from the stored FlexibleTime balance and later get
                // the changes returned by calculateFlexibleTime added on top.
                double flexTimeAccount = empDoc.doubleValue( "FlexibleTime" );
                double flexTimeAccountNow = empDoc.doubleValue( "FlexibleTime" );
                // Is flex time account up-to-date?
                if ( empDoc.dateTimeValue( "DateEntryFlexibleTime" ) != null )
                {
                    // When the last flex-time booking lies on or after a reference date, the
                    // stored balance already includes later bookings and cannot serve as a base
                    // for that date, so the base drops to 0 and only the calculated changes count.
                    // Example: last booking on the 20th and startInclusive on the 11th give
                    // flexTimeAccount a base of 0.0.
                    DateTime lastBooking = empDoc.dateTimeValue( "DateEntryFlexibleTime" );
                    if ( lastBooking.compare( startInclusive ) >= 0 )
                        flexTimeAccount = 0.0; // cannot calculate later time account for earlier date
                    if ( lastBooking.compare( nowInclusive ) >= 0 )
                        flexTimeAccountNow = 0.0;
                }

                boolean showFlexibleTimeApplDate = false;
                // Built only as an ACL key for the check below; its flag controls just whether the
                // application-date flex-time line is printed, while the current-date line is
                // printed in every case.
                Action actionFlex = new Action(
                    FLEX_TIME_ACCOUNT_APPLICATION,
                    new LocalizedString( "Holiday", "Flexible time account" ) ,
                    null, true, true, null, null, null, null, null, null, (byte) 5 );

                if( application.getAcl().enabledOrNull(
                    new BallotActionKey( actionFlex ),
                    true ) )
                {
                    showFlexibleTimeApplDate = true;
                    // we don't change the value of showFlexibleTimeApplDate afterwards, we use it only for the message output, not the permission
                }

                try
                {
                    // Adds the Amount of each returned change document to the base; if
                    // calculateFlexibleTime throws InvalidDateException, the loop never runs and
                    // the base (stored or zeroed) is what gets printed.
                    Vector<Document> taChanges = empUtil.calculateFlexibleTime( startInclusive, true );
                    for ( int i=0; i<taChanges.size(); i++ )
                    {
                        flexTimeAccount += taChanges.elementAt( i ).doubleValue( "Amount" );
                    }
                }
                catch ( InvalidDateException ex )
                {
                    // at least we have a sensible time account value
                }

                try
                {
                    // Same summation for the current date, independent of the application-date
                    // result, so one failing date does not affect the other.
                    Vector<Document> taChanges = empUtil.calculateFlexibleTime( nowInclusive, true );
                    for ( int i=0; i<taChanges.size(); i++ )
                    {
                        flexTimeAccountNow += taChanges.elementAt( i ).doubleValue( "Amount" );
                    }
                }
                catch ( InvalidDateException ex )
                {
                    // at least we have a sensible time account value
                }

                // now iterate over the current year to find the applied-for holidays
                ComputationCache computationCache = ComputationCache.getInstance( application );
                // One sorted map is handed to every findPlannedWorkingTime call in the day loop
                // below, so all days of the year share it.
                SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

                // beginYear becomes 1 January of the start's year, and endYear is that moment plus
                // exactly one year, so the loop covers the whole calendar year regardless of where
                // the request lies in it.
                DateTime beginYear = new DateTime( start );
                beginYear.set( Calendar.DAY_OF_MONTH, 1 );
                beginYear.set( Calendar.MONTH, 0 );
                beginYear.setMidnight( false );
                DateTime endYear = new DateTime( beginYear );
                endYear.add( Calendar.YEAR, 1 );

                // get all absences of the year in one query instead of one query for each date
                DateList<WorkingTime> dateList = employee.findAbsences(
                    beginYear.getTime(),
                    endYear.getTime(),
                    WorkingTimeType.APPLIED_FOR_HOLIDAY );

                // Steps one day at a time through the year; each step looks up that day's planned
                // hours and any applied-for absence.
                Iterator<Date> iterator = DateUtils.iterator(
                    beginYear.getTime(), endYear.getTime(), Calendar.DAY_OF_MONTH, 1 );
                while ( iterator.hasNext() )
                {
                    Date date = iterator.next();
                    // lookup regular working time for that day
                    double hoursPerDay = 8.0;

                    // Overwrites the 8.0 default with the planned working time; the default only
                    // returns below when the planned time is zero.
                    hoursPerDay = employee.findPlannedWorkingTime(
                        projectile, date, computationCache,
                        Employee.FindContract.ONLY_SUITABLE, projectsCache );

                    // lookup desired working time for that day (mostly holiday, see WorkingTimeType)
                    WorkingTime absence = (WorkingTime) dateList.get( date );

                    if ( absence != null )
                    {
                        double day = 0.0;
                        // Converts an absence into days. FULL_DAY counts 1.0 and HALF_DAY counts
                        // 0.5. Any other mode divides its hours by the planned hours, using 8
                        // hours when none are planned so the division never uses zero. Example: 3
                        // hours on a 6-hour day count 0.5, and 3 hours on a day with no planned
                        // time count 0.375.
                        if ( absence.getMode() == WorkingTimeMode.FULL_DAY )
                            day = 1.0;
                        else if ( absence.getMode() == WorkingTimeMode.HALF_DAY )
                            day = 0.5;
                        else
                        {
                            double hours = absence.getDuration();
                            if ( hoursPerDay == 0.0 )
                                hoursPerDay = 8.0;
                            day = hours / hoursPerDay;
                        }

                        appliedForHolidaysThisYear += day;

                        // Both ends are inclusive and compared as full Date values against the
                        // persisted start and end, so only days within this request add to the
                        // current count.
                        if ( ! date.before( startDate ) && ! date.after( endDate ) )
                        {
                            appliedForHolidays += day;
                        }
                    }
                }

                // Remaining holiday, depending on permissions
                boolean showRemainingHoliday = false;
                // Another ACL-only Action; if it is enabled, the line with holiday remaining after
                // approval is added.
                Action actionRem = new Action(
                    REMAINING_HOLIDAY_LINE,
                    new LocalizedString( "Holiday", "Remaining holiday" ) ,
                    null, true, true, null, null, null, null, null, null, (byte) 5 );

                if( application.getAcl().enabledOrNull(
                    new BallotActionKey( actionRem ),
                    true ) )
                {
                    showRemainingHoliday = true;
                }

                // Each figure is printed with two decimals and a localized DAYS caption; this
                // first line is holidayAccount minus takenHolidays. Example: 25 and 10 give 15
                // days.
                String message = application.getCaption( "Holiday", "Rest Holidays" )
                    + ": "
                    + StringUtils.printPrecision(
                        ( holidayAccount ) - ( takenHolidays ), 2 )
                    + " "
                    + application.getCaption( "System", "DAYS" )
                    + "\n\n";
                message += application.getCaption( "Holiday", "Applied-for Holidays" ) + ": "
                    + StringUtils.printPrecision( appliedForHolidaysThisYear, 2 )
                    + " "
                    + application.getCaption( "System", "DAYS" )
                    + "\n";
                message += application.getCaption( "Holiday", "current" ) + ": "
                    + StringUtils.printPrecision( appliedForHolidays, 2 )
                    + " "
                    + application.getCaption( "System", "DAYS" ) + "\n\n";

                // Subtracts only this request's applied-for days, not the yearly total. Example:
                // 25 account, 10 taken and 3 in this request give 12 days after approval.
                if ( showRemainingHoliday )
                    message += application.getCaption( "Holiday", "Remaining Holidays after approval" ) + ": "
                    + StringUtils.printPrecision(
                        ( holidayAccount ) - ( takenHolidays ) - ( appliedForHolidays ), 2 )
                    + " "
                    + application.getCaption( "System", "DAYS" )
                    + "\n\n";

                if ( showFlexibleTimeApplDate )
                    message += application.getCaption( "Holiday", "Flexible time account for application date" ) + ": "
                    + StringUtils.printPrecision( flexTimeAccount, 2 )
                    + " "
                    + application.getCaption( "System", "HOURS" )
                    + " / "
                    + start.getDateString()
                    + "\n";

                // Printed unconditionally with the current date, unlike the application-date line
                // above it, which depends on the ACL check.
                message += application.getCaption( "Holiday", "Flexible time account for current date" ) + ": "
                    + StringUtils.printPrecision( flexTimeAccountNow, 2 )
                    + " "
                    + application.getCaption( "System", "HOURS" )
                    + " / "
                    + now.getDateString()
                    + "\n";

                // The whole summary is shown as one message; any exception earlier in the branch
                // skips it and is only logged.
                application.showMessage( message );
            }
            catch ( Exception ex )
            {
                BsmLogger.logger.error( "Error while calculating remaining holiday", ex );
            }
        }
        else if ( action.getName().equals( ABSENCE_SHEET ) )
        {
            try
            {
                Application application = contextData.getApplication();

                // mandatory_leave is read only when the property set holds that key, because
                // start() and initActions write it only when a flag was given. Only the trimmed
                // value "1" counts as mandatory leave; "0" or any other text counts as false.
                boolean mandatoryLeave = false;
                if ( contextData.getPropertySet().getString("mandatory_leave") != null )
                {
                    String ml = contextData.unpersist("mandatory_leave").stringValue();
                    if ( ml != null )
                    {
                        ml = ml.trim();
                        if (ml.equals( "1" ))
                            mandatoryLeave = true;
                    }
                }

                // The request is filled entirely from persisted workflow data plus the initiator's
                // employee, so the sheet reflects the application as filed, not any later edits.
                AbsenceApplicationRequest request = new AbsenceApplicationRequest();
                request.employee =
                    AbstractProjectileFunction
                        .getEmployee( contextData.getInitiator(), contextData );
                request.absenceType = WorkingTimeType.forName(
                    contextData.unpersist( "absenceType" ).stringValue() );
                request.start = contextData.unpersist( "startDate" ).dateTimeValue();
                request.end = contextData.unpersist( "endDate" ).dateTimeValue();
                request.mandatoryLeave = mandatoryLeave;

                AbsenceApplicationReply reply = new AbsenceApplicationReply();
                // printAbsentTimesSheet fills the reply; a viewer opens under the target "_new"
                // only when it produced a fileset, and otherwise nothing is shown.
                AbsenceApplicationManager.printAbsentTimesSheet( request, true, null, reply );

                if ( reply.fileset != null )
                {
                    FilesetView filesetView = new FilesetView( application,
                        application.getCaption( "Application", "Fehlzeitenmeldung" ),
                        reply.fileset, "_new" );
                    application.show( filesetView );
                }
            }
            catch ( Exception ex )
            {
                BsmLogger.logger.error( "Error while printing absence sheet", ex );
            }
        }
        else if ( action.getName().equals( UTILIZATION_CHART ) )
        {
            try
            {
                // The chart range is widened to whole months: start goes to the 1st of its month.
                // For the end, adding one month, going back to the 1st and subtracting a day gives
                // the last day of the end's month. Example: an end on the 15th of a 30-day month
                // becomes the 30th.
                DateTime startDate = contextData.unpersist( "startDate" ).dateTimeValue();
                startDate.set( Calendar.DAY_OF_MONTH, 1 );
                DateTime endDate = contextData.unpersist( "endDate" ).dateTimeValue();
                endDate.add( Calendar.MONTH, 1 );
                endDate.set( Calendar.DAY_OF_MONTH, 1 );
                endDate.add( Calendar.DAY_OF_MONTH, -1 );

                // The stored report selection is passed on to the chart document unchanged.
                Value reportSelection = contextData.unpersist( "ReportSelection" );

                Employee employee =
                    AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );

                Application application = contextData.getApplication();
                // make dialog generate chart:
                Document chartDoc = application.create( "CapacityChart" );
                // The CapacityChart document is the chart's parameter set: date range, period
                // name, the employee as the only input link, a placeholder ChartAction and the
                // report selection.
                chartDoc.setValue( "Start", startDate );
                chartDoc.setValue( "End", endDate );
                chartDoc.setValue( "ChartPeriod", "ActualMonth" );

                Document empDoc = ((EmployeeDocument) employee).getDocument();
                chartDoc.getValue( "Inputdata" ).collectionValue().add(
                    new Value( empDoc.createDocumentLink() ) );
                chartDoc.setValue( "ChartAction", "dummy" );
                chartDoc.setValue( "ReportSelection", reportSelection );

                // The dialog puts each label in column 1 and its field in column 3, one per row.
                // The extra row before OK leaves a blank line above the button.
                View inputDialog = application.getViewManager().createView();
                inputDialog.setComponentSpacing( 3 );
                inputDialog.setDocument( chartDoc );
                inputDialog.setCaption( application.getCaption( "Application", "Input" ) );
                ViewComponent component;
                int row = 1;

                component = inputDialog.createViewComponent(
                    (byte) 1, "Label_ChartPeriod", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption(
                    application.getCaption( "Document", "ChartPeriod" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent(
                    (byte) 3, "ChartPeriod", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_Start", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "Start" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "Start", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_End", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "End" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "End", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_Display", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "Display" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "Display", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 2;

                component = inputDialog.createViewComponent( (byte) 2, "Button_OK", 3, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "OK" ) );
                // Custom Action
                ((ButtonComponent) component).setOnAction(
                    "actionEvent:StartChart_" + AbstractAbsenceApplication.UTILIZATION_CHART );
                inputDialog.install( component );

                application.showView( inputDialog );

                // One listener serves both period changes and the OK button, told apart by the
                // action command.
                inputDialog.setActionListener( new ExtendedActionListener(){

                    @Override
                    public void actionPerformed( ActionEvent e ) throws Exception
                    {
                        Document parameterData  = ((View) e.getSource()).getDocument();
                        View dateView = (View) e.getSource();
                        Application application = parameterData.getApplication();

                        boolean datesOK = true;

                        // Start and End are checked separately, so when both are empty the user
                        // gets two dialogs.
                        if ( parameterData.getValue( "Start" ).isNull() )
                        {
                            String message = application.getCaption( "Chart", "Start and End must be set" );
                            dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                            datesOK = false;
                        }

                        if ( parameterData.getValue( "End" ).isNull() )
                        {
                            String message = application.getCaption( "Chart", "Start and End must be set" );
                            dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                            datesOK = false;
                        }

                        // update start and end date when period changes
                        if ( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) )
                        {
                            String periodName = parameterData.stringValue( "ChartPeriod" );
                            if ( periodName != null )
                            {
                                TimePeriod period = DateUtils.createPeriod( periodName );
                                parameterData.setValue( "Start", period.getStart() );
                                parameterData.setValue( "End", period.getEnd() );
                            }
                            dateView.redisplay();
                        }

                        if ( datesOK == false )
                            return;

                        ChartResult result = null;
                        // Any command other than the OK button leaves result null. A filled
                        // ProjectUtilization field selects the project chart; otherwise the
                        // employee utilization chart runs.
                        if ( e.getActionCommand().equals( "StartChart_" + UTILIZATION_CHART ) )
                        {
                            if ( ! parameterData.hasValue( "ProjectUtilization" ) )
                            {
                                UtilizationChart chart = new UtilizationChart( application );
                                result = chart.execute( new DocumentBasedChartParameters( parameterData ), true );
                            }
                            else
                            {
                                ProjectUtilizationChart chart = new ProjectUtilizationChart( application );
                                result = chart.execute( new DocumentBasedChartParameters( parameterData ), true );
                            }
                        }
                        // With a result, a valid one is shown and an invalid one shows its error.
                        // With no result, the document's validity log is shown if one exists, else
                        // the dialog closes when the setting asks for it; a period change also
                        // takes this null-result path.
                        if ( result != null )
                        {
                            if ( result.getValid() )
                            {
                                application.show( result.getView() );
                            }
                            else
                            {
                                application.getViewManager().createView().showError( result.getErrorMessage() );
                            }
                        }
                        else if ( parameterData.getValidity() != null )
                        {
                            try
                            {
                                application.getViewManager().createView().showLog(
                                    (MemoryLog) parameterData.getValidity().createLog( parameterData ) );
                            }
                            catch ( Exception ex )
                            {
                                application.log( ex );
                            }
                        }
                        else
                        {
                            Projectile projectile = application.getComponentOfType( Projectile.class );
                            if ( projectile.getSettings().getCloseDateFrameDialog() )
                                application.close( (View) e.getSource() );
                        }
                    }
                } );

                application.showView( inputDialog );
            }
            catch ( Exception ex )
            {
                BsmLogger.logger.error( "Error while printing absence sheet", ex );
            }
        }
        else if ( action.getName().equals( CALENDAR_OVERVIEW_CHART ) )
        {
            try
            {
                // Same month widening and dialog as the utilization branch, but on an
                // EmployeeChart document with the ActualQuartal period and the calendar overview
                // chart.
                DateTime startDate = contextData.unpersist( "startDate" ).dateTimeValue();
                startDate.set( Calendar.DAY_OF_MONTH, 1 );

                Value reportSelection = contextData.unpersist( "ReportSelection" );
                DateTime endDate = contextData.unpersist( "endDate" ).dateTimeValue();
                endDate.add( Calendar.MONTH, 1 );
                endDate.set( Calendar.DAY_OF_MONTH, 1 );
                endDate.add( Calendar.DAY_OF_MONTH, -1 );

                Employee employee =
                    AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );

                Application application = contextData.getApplication();
                // make dialog generate chart:
                Document chartDoc = application.create( "EmployeeChart" );
                chartDoc.setValue( "Start", startDate );
                chartDoc.setValue( "End", endDate );
                // Only the initial period name differs from the utilization dialog; the listener
                // recomputes Start and End if the user picks another period.
                chartDoc.setValue( "ChartPeriod", "ActualQuartal" );

                Document empDoc = ((EmployeeDocument) employee).getDocument();
                chartDoc.getValue( "Inputdata" ).collectionValue().add(
                    new Value( empDoc.createDocumentLink() ) );
                chartDoc.setValue( "ChartAction", "dummy" );
                chartDoc.setValue( "ReportSelection", reportSelection );

                View inputDialog = application.getViewManager().createView();
                inputDialog.setComponentSpacing( 3 );
                inputDialog.setDocument( chartDoc );
                inputDialog.setCaption( application.getCaption( "Application", "Input" ) );
                ViewComponent component;
                int row = 1;

                component = inputDialog.createViewComponent(
                    (byte) 1, "Label_ChartPeriod", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption(
                    application.getCaption( "Document", "ChartPeriod" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent(
                    (byte) 3, "ChartPeriod", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_Start", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "Start" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "Start", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_End", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "End" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "End", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 1;

                component = inputDialog.createViewComponent( (byte) 1, "Label_Display", 1, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "Display" ) );
                inputDialog.install( component );

                component = inputDialog.createViewComponent( (byte) 3, "Display", 3, row, 1, 1 );
                inputDialog.install( component );
                row += 2;

                component = inputDialog.createViewComponent( (byte) 2, "Button_OK", 3, row, 1, 1 );
                ((LabelComponent) component).setCaption( application.getCaption( "Application", "OK" ) );
                // Custom Action
                ((ButtonComponent) component).setOnAction(
                    "actionEvent:StartChart_" + AbstractAbsenceApplication.CALENDAR_OVERVIEW_CHART );
                inputDialog.install( component );

                application.showView( inputDialog );

                inputDialog.setActionListener( new ExtendedActionListener(){

                    @Override
                    public void actionPerformed( ActionEvent e ) throws Exception
                    {
                        Document parameterData = ((View) e.getSource()).getDocument();
                        View dateView = (View) e.getSource();
                        Application application = parameterData.getApplication();

                        boolean datesOK = true;

                        if ( parameterData.getValue( "Start" ).isNull() )
                        {
                            String message = application.getCaption( "Chart", "Start and End must be set" );
                            dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                            datesOK = false;
                        }

                        if ( parameterData.getValue( "End" ).isNull() )
                        {
                            String message = application.getCaption( "Chart", "Start and End must be set" );
                            dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                            datesOK = false;
                        }

                        // update start and end date when period changes
                        if ( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) )
                        {
                            String periodName = parameterData.stringValue( "ChartPeriod" );
                            if ( periodName != null )
                            {
                                TimePeriod period = DateUtils.createPeriod( periodName );
                                parameterData.setValue( "Start", period.getStart() );
                                parameterData.setValue( "End", period.getEnd() );
                            }
                            dateView.redisplay();
                        }

                        if ( datesOK == false )
                            return;

                        ChartResult result = null;
                        // Only the calendar overview chart's button command produces a result; the
                        // rest of the handling matches the utilization listener.
                        if ( e.getActionCommand().equals( "StartChart_" + CALENDAR_OVERVIEW_CHART ) )
                        {
                            CalendarOverviewChart chart = new CalendarOverviewChart( application );
                            result = chart.execute( new DocumentBasedChartParameters( parameterData ), true );
                        }
                        if ( result != null )
                        {
                            if ( result.getValid() )
                            {
                                application.show( result.getView() );
                            }
                            else
                            {
                                application.getViewManager().createView().showError( result.getErrorMessage() );
                            }
                        }
                        else if ( parameterData.getValidity() != null )
                        {
                            try
                            {
                                application.getViewManager().createView().showLog(
                                    (MemoryLog) parameterData.getValidity().createLog( parameterData ) );
                            }
                            catch ( Exception ex )
                            {
                                application.log( ex );
                            }
                        }
                        else
                        {
                            Projectile projectile = application.getComponentOfType( Projectile.class );
                            if ( projectile.getSettings().getCloseDateFrameDialog() )
                                application.close( (View) e.getSource() );
                        }
                    }
                } );

                application.showView( inputDialog );
            }
            catch ( Exception ex )
            {
                BsmLogger.logger.error( "Error while printing absence sheet", ex );
            }
        }
        else if ( action.getName().equals( DELEGATES ) )
        {
            try
            {
                DateTime startDate = contextData.unpersist( "startDate" ).dateTimeValue();
                DateTime endDate = contextData.unpersist( "endDate" ).dateTimeValue();
                Employee employee =
                    AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );
                Document empDoc = ((EmployeeDocument) employee).getDocument();

                Application application = contextData.getApplication();

                // find delegations
                Query q = new Query();
                // Finds Delegation documents whose Delegator is this employee and whose Start to
                // End interval matches the request's dates through QueryUtils.getIntervalQuery.
                // Access control is switched off for this query, so the result does not depend on
                // the viewing user's rights.
                q.setType( "Delegation" );
                q.setAccessControl( false );
                q.add( Query.exp( "Delegator", "=", new Value( empDoc.createDocumentLink() ) ) );
                q.add( QueryUtils.getIntervalQuery( startDate, endDate, "Start", "End" ) );
                CollectionDocument delegations = application.perform( q );

                // show delegations
                ReportMaker reportMaker = new ReportMaker( delegations );
                // The matching delegations are rendered as an on-screen report view that uses the
                // request's dates as its range.
                View delegationsView = reportMaker.createReportView(
                    "Default",
                    "Delegation",
                    "Delegation",
                    OutputFormat.VIEW.getName(),
                    startDate,
                    endDate,
                    null,
                    null );
                delegationsView.setCaption( Loc.name( "Delegation" ) );
                application.showView( delegationsView );
            }
            catch ( WorkflowException e )
            {
                BsmLogger.logger.error( "Error while reporting delegations", e );
            }
        }
    }

    @Override
    public WorkflowProperties getWorkflowProperties()
    {
        // Returns the inherited properties object that reloadActionsAndFields replaces on every
        // call.
        return workflowProperties;
    }

    /**
     * Rebuilds both the extra actions and the workflow fields from scratch, for the current user
     * as a possible delegate of the given delegator. The field keys must match those persisted in
     * initActions, because the ballot reads them from the context data.
     */
    @Override
    public void reloadActionsAndFields( Application application, WorkflowUser delegator )
    {
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(
            ProjectWorkflowConfig.class );
        /*
         * When the current user is a delegate of the delegator, the voting config may hide some actions and fields.
         */
        DocumentTemplate votingTemplate = application.getTemplate( "WorkflowConfig", "WorkflowVoting" );
        // Is the current user a delegate of the delegator today?
        DelegationManager delegationManager = application.getComponentOfType(
            DelegationManager.class );
        // The user counts as a delegate only if the delegator is given and today's delegations of
        // the delegator's real user include the current user's id; a null delegator always yields
        // false.
        boolean isDelegate = false;
        if ( delegator != null )
        {
            Collection<UserId> delegations =
                delegationManager.getDelegations( (User) delegator.getRealUser(), new PureDate(
                    application.getLocalTime().today() ) );
            for ( UserId delegateId : delegations )
            {
                if ( application.getUser().getId().equals( delegateId.getId() ) )
                {
                    isDelegate = true;
                    break;
                }
            }
        }
        // Show unless hiding for delegates is configured and the user is a delegate
        boolean show = !( votingTemplate.hasValue( "HideActionsAndFieldsIfDelegate" ) && isDelegate );

        extraActions = new ArrayList<Action>();
        workflowProperties = new SimpleWorkflowProperties();

        // The summary action needs both the absence of HideRemainingHoliday and show; the chart
        // actions below are added in every case.
        if ( ! votingTemplate.hasValue( "HideRemainingHoliday" ) && show )
        {
            Action action = new Action(
                REMAINING_HOLIDAY,
                new LocalizedString( "Holiday", "Rest Holidays and flex time" ),
                null, true, true, null, null, null, null, null, null, (byte) 5 );
            extraActions.add( action );
        }

        if ( projectWorkflowConfig.getShowAbsentSheetInBallotView() )
        {
            Action action = new Action(
                ABSENCE_SHEET,
                new LocalizedString( "Holiday", "Absence sheet" ),
                null, true, true, null, null, null, null, null, null, (byte) 5 );
            extraActions.add( action );
        }

        Action action = new Action(
            UTILIZATION_CHART,
            new LocalizedString( "Holiday", "Utilization chart" ),
            null, true, true, null, null, null, null, null, null, (byte) 5 );
        extraActions.add( action );

        action = new Action(
            CALENDAR_OVERVIEW_CHART,
            new LocalizedString( "Chart", "CalendarOverviewChart" ),
            null, true, true, null, null, null, null, null, null, (byte) 5 );
        extraActions.add( action );

        // The delegation report appears only when the default config requires delegation for
        // absence applications and the application lacks feature 1917.
        if ( ProjectileDefault.getInstance().getAbsenceApplicationNeedsDelegation()
            && ! application.hasFeature( "1917" ) )
        {
            extraActions.add(
                new Action( DELEGATES, new LocalizedString( "Document", "Delegate" ),
                    null, true, true, null, null, null, null, null, null, (byte) 5 ) );
        }

        // Each displayed field copies a template field and marks it not Enabled; the copy is
        // wrapped under the key its value is persisted with.
        SimpleDocumentField documentField =
            new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        SimpleWorkflowField workflowField = new SimpleWorkflowField( "employeeLink", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "Job" ).getField( "BeginDatePlanning" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        documentField.setCaption( new LocalizedString( "Document", "Start" ) );
        workflowField = new SimpleWorkflowField( "startDate", documentField );

        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "Job" ).getField( "EndDatePlanning" ) );
        documentField.setCaption( new LocalizedString( "Document", "End" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        workflowField = new SimpleWorkflowField( "endDate", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "WorkingTime" ).getField( "Presence" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        workflowField = new SimpleWorkflowField( "absenceType", documentField );
        // Feature 2294 hides the absence type in the ballot and in both messages; for
        // non-delegates the ballot still depends on show.
        boolean feature2294 = application.hasFeature( "2294" );
        workflowField.setShowInBallotView( ! feature2294 && show );
        workflowField.setShowInLongMessage( ! feature2294 );
        workflowField.setShowInShortMessage( ! feature2294 );
        workflowProperties.addField( workflowField );

        // absenceDays has no template field of its own and is built here as type 2, precision 1,
        // unit "d"; its value is the day count persisted in initActions.
        documentField = new SimpleDocumentField();
        documentField.setType( (byte) 2 );
        documentField.setName( application.getCaption( "Holiday", "Days applied-for" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        documentField.getPropertiesMap().put( "Precision", new Value( 1 ) );
        documentField.getPropertiesMap().put( "Unit", new Value( "d" ) );
        documentField.setCaption(
            new LocalizedString(
                "Holiday",
                "Days applied-for" ) );
        workflowField = new SimpleWorkflowField( "absenceDays", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        // The remaining-holiday field exists only when the project workflow config enables it;
        // delegates may be denied it in the ballot via show, but the messages still include it.
        if ( projectWorkflowConfig.getShowRemainingHolidayBallotView() )
        {
            documentField = new SimpleDocumentField();
            documentField.setType( (byte) 2 );
            documentField.setName( application.getCaption( "Holiday", "Remaining Holidays after approval" ) );
            documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
            documentField.getPropertiesMap().put( "Precision", new Value( 1 ) );
            documentField.getPropertiesMap().put( "Unit", new Value( "d" ) );
            documentField.setCaption(
                new LocalizedString(
                    "Holiday",
                    "Remaining Holidays after approval" ) );
            workflowField = new SimpleWorkflowField( "remainingHoliday", documentField );
            workflowField.setShowInBallotView( show );
            workflowField.setShowInShortMessage( true );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
        }

        // The three extra fields are added only when the voting template has all of VotedAs,
        // DateAt and DeputyVoter; if any one is missing, none is added.
        boolean useExtraField1 = false;
        boolean useExtraField2 = false;
        boolean useExtraField3 = false;
        if( votingTemplate.hasValue( "VotedAs" ) )
        {
            useExtraField1 = true;
        }
        if( votingTemplate.hasValue( "DateAt" ) )
        {
            useExtraField2 = true;
        }
        if( votingTemplate.hasValue( "DeputyVoter" ) )
        {
            useExtraField3 = true;
        }

        // EF1 to EF3 appear in the ballot and the long message but not the short one; their values
        // come from the optional extra arguments of start().
        if( useExtraField1 && useExtraField2 && useExtraField3 )
        {
            documentField = new SimpleDocumentField(
                application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "VotedAs" ) );
            documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
            workflowField = new SimpleWorkflowField( "EF1", documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( false );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );

            documentField = new SimpleDocumentField(
                application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "DateAt" ) );
            documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
            workflowField = new SimpleWorkflowField( "EF2", documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( false );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );

            documentField = new SimpleDocumentField(
                application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "DeputyVoter" ) );
            documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
            workflowField = new SimpleWorkflowField( "EF3", documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( false );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
        }
    }

    @Override
    public void initActions( ContextData contextData, int level ) throws WorkflowException
    {
        // Only level 1 does work: it turns the start arguments into persisted data and applies for
        // the absence. Other levels are no-ops.
        if ( level == 1 )
        {
            try
            {
                Application application = contextData.getApplication();
                Projectile projectile = application.getComponentOfType( Projectile.class );

                // Uses the calling user here, whereas approval, rejection and the extra actions
                // resolve the employee from the initiator.
                Employee employee =
                    AbstractProjectileFunction.getEmployee(
                        contextData.getContext().getCallingUser(), contextData );

                // The transient vars are the argument map built by start(), so these casts rely on
                // it putting a Date under both date keys and a WorkingTimeType under absenceType.
                Date startDate = (Date) contextData.getTransientVars().get( "startDate" );
                Date endDate = (Date) contextData.getTransientVars().get( "endDate" );
                WorkingTimeType absenceType = (WorkingTimeType)
                    contextData.getTransientVars().get( "absenceType" );

                // The employee link, dates and type name are persisted before applying, and all
                // later steps read exactly these keys; the type is stored by name and turned back
                // with WorkingTimeType.forName.
                contextData.persist( "employeeLink",
                    new Value( new DocumentLink( "Default", "Employee", new Value( employee.getId() ) ) ) );
                contextData.persist( "startDate", new Value( new DateTime( startDate ), Value.TYPE_DATE ) );
                contextData.persist( "endDate", new Value( new DateTime( endDate ), Value.TYPE_DATE ) );
                contextData.persist( "absenceType", new Value( absenceType.getName() ) );

                String extraField1 = (String) contextData.getTransientVars().get( "EF1" );
                Date extraDate = (Date) contextData.getTransientVars().get( "EF2" );
                String extraField3 = (String) contextData.getTransientVars().get( "EF3" );
                // Optional extra values are persisted only when present, so readers must treat a
                // missing key as "not given".
                if ( extraField1 != null )
                {
                    contextData.persist( "EF1", new Value( extraField1, Value.TYPE_STRING ) );
                }
                if ( extraDate != null )
                {
                    contextData.persist( "EF2", new Value( new DateTime( extraDate ), Value.TYPE_DATE ) );
                }
                if ( extraField3 != null )
                {
                    contextData.persist( "EF3", new Value( extraField3, Value.TYPE_STRING ) );
                }

                // Comments and remarks
                String comment = (String) contextData.getTransientVars().get( "init_comment" );
                String mandatoryLeave = (String) contextData.getTransientVars().get( "mandatory_leave" );

                // Stored only when start() received a flag, which is why the absence-sheet branch
                // checks for the key first.
                if ( mandatoryLeave != null )
                {
                    contextData.persist( "mandatory_leave", new Value( mandatoryLeave, Value.TYPE_STRING ) );
                }

                EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
                // Applies for the absence and returns the number of days, which is stored as
                // absenceDays for the ballot field of the same name.
                double days = employee.applyForAbsence(
                    projectile, startDate, endDate, entityFactory, absenceType, comment,
                    contextData );

                // remember days, to report it at the beginning of the workflow
                contextData.persist( "absenceDays", new Value( days ) );

                // Remaining holiday is computed for 31 December of the end date's year, so a
                // request reaching into the next year is measured against that year's account.
                DateTime endOfYear = new DateTime( endDate );
                endOfYear.set( Calendar.DAY_OF_MONTH, 31 );
                endOfYear.set( Calendar.MONTH, 11 );
                endOfYear.setMidnight( false );
                double holidayAccount = employee.calculateRemainingHoliday( new DateTime( endOfYear ), false, false );
                double holidays       = 0.0;

                // Only HOLIDAY and HALF_VACATION, compared by their string form, reduce the
                // persisted remaining holiday. Example: an account of 20 with 3 holiday days
                // stores 17, while 3 training days store 20.
                if ( absenceType.toString().equals( WorkingTimeType.HOLIDAY.toString() )
                    || absenceType.toString().equals( WorkingTimeType.HALF_VACATION.toString() ) )
                {
                    holidays = days;
                }

                contextData.persist( "remainingHoliday", new Value( holidayAccount - holidays ) );
            }
            catch ( Exception ex )
            {
                // Any failure while applying, including a failed cast of a transient var, becomes
                // a WorkflowException for the workflow engine.
                throw new WorkflowException( "Error applying for holiday", ex );
            }
        }
    }

    @Override
    public void approvalActions( ContextData contextData ) throws WorkflowException
    {
        try
        {
            // Rebuilds the absence from persisted data and the initiator, so the approved period
            // and type are the ones stored at level 1.
            Application application = contextData.getApplication();
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
            Date startDate = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
            Date endDate   = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
            WorkingTimeType absenceType = WorkingTimeType.forName(
                contextData.unpersist( "absenceType" ).stringValue() );
            Employee employee = AbstractProjectileFunction.getEmployee(
                contextData.getInitiator(), contextData );

            // The comment is passed only when an init_comment property exists; otherwise
            // approveAbsence gets null.
            String comment = null;
            if ( contextData.getPropertySet().getString( "init_comment" ) != null )
                comment = contextData.unpersist( "init_comment" ).stringValue();

            Projectile projectile = application.getComponentOfType( Projectile.class );

            employee.approveAbsence(
                projectile, startDate, endDate, entityFactory, absenceType,
                comment, contextData );
        }
        catch ( Exception ex )
        {
            throw new WorkflowException( "Error approving absence", ex );
        }
    }

    @Override
    public void rejectionActions( ContextData contextData ) throws WorkflowException
    {
        try
        {
            Application application = contextData.getApplication();
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
            Date startDate = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
            Date endDate = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
            WorkingTimeType absenceType = WorkingTimeType.forName(
                contextData.unpersist( "absenceType" ).stringValue() );
            Employee employee = AbstractProjectileFunction.getEmployee(
                contextData.getInitiator(), contextData );
            // A missing employee is logged rather than thrown, so the rejection still completes
            // without denying any absence.
            if ( employee != null )
            {
                employee.denyAbsence( startDate, endDate, entityFactory, absenceType );
            }
            else
            {
                application.log(
                    new WorkflowException( application.getCaption( "Error", "Document not found in datastore" )
                        + " " + contextData.getInitiator() ) );
            }
        }
        catch ( Exception ex )
        {
            // Any other failure during rejection is rethrown as a WorkflowException.
            throw new WorkflowException( "Error approving absence", ex );
        }
    }

    @Override
    public void cancelActions( ContextData contextData ) throws WorkflowException
    {
    }

    /**
     * Builds the argument map that initActions later reads as transient vars and starts the chosen
     * workflow. The employee is dereferenced when the verifier is built, so callers must pass one.
     */
    public static void start(
        Application application,
        Date start,
        Date end,
        Employee employee,
        WorkingTimeType absenceType,
        String comment,
        String extraField1,
        Date extraDate,
        String extraField3,
        boolean past,
        Boolean mandatoryLeave,
        AfterWorkflowStart afterWorkflowStart )
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put( "startDate", start );
        args.put( "endDate", end );
        args.put( "absenceType", absenceType );

        if ( comment != null )
        {
            // The comment is prefixed with a new line, the user's display name and the current
            // time, then stored under both init_comment and comments.
            comment = "\n" + application.getUserDisplayName( false )
                + " (" + application.now() + "):\n" + comment;
            args.put( "init_comment", comment );
            args.put( "comments", comment );
        }

        if ( extraField1 != null )
            args.put( "EF1", extraField1 );

        if ( extraDate != null )
            args.put( "EF2", extraDate );

        if ( extraField3 != null )
            args.put( "EF3", extraField3 );

        // "1" for mandatory leave, "0" otherwise
        if ( mandatoryLeave != null )
        {
            String ml = "0";
            if ( mandatoryLeave )
                ml = "1";
            args.put( "mandatory_leave", ml );
        }

        User workflowUser = null;
        Application workflowApplication = application;

        // When the employee's directory user differs from the current user, an application for
        // that user is created. WorkflowStarting and the config realm are then looked up there,
        // while startWorkflow still receives the original application.
        if ( employee != null )
        {
            DirectoryService directoryService = application.getComponentOfType(
                DirectoryService.class );
            workflowUser = directoryService.getUser(
                application.getClientId(), ((EmployeeDocument) employee).getDocument() );
            if ( workflowUser != null && ! workflowUser.equals( application.getUser() ) )
            {
                // use an application of the employee's user
                ApplicationFactory applicationFactory = application.getComponentOfType(
                    ApplicationFactory.class );
                workflowApplication = applicationFactory.create( workflowUser );
            }
        }

        WorkflowStarting workflowStarting =
            workflowApplication.getComponentOfType( WorkflowStarting.class );

        WorkflowConfigRealm workflowConfigRealm =
            workflowApplication.getComponentOfType( WorkflowConfigRealm.class );
        // The verifier receives the employee document and the arguments; it is passed to every
        // realm lookup below.
        WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl( ((EmployeeDocument)
                employee).getDocument(), args );
        WorkflowConfig workflowConfig = null;
        // past selects the past-absence config regardless of type; otherwise TRAINING selects
        // training confirmation and every other type the regular absence application.
        if( past )
        {
            workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                application.getClientId(),
                WorkflowConfigRealmType.WORKFLOW_CONFIG,
                ProjectileWorkflow.Type.AbsenceApplicationPast.name(),
                verifier );
        }
        else
        {
            if ( absenceType == WorkingTimeType.TRAINING )
            {
                workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                    application.getClientId(),
                    WorkflowConfigRealmType.WORKFLOW_CONFIG,
                    ProjectileWorkflow.Type.TrainingConfirmation.name(),
                    verifier );
            }
            else
            {
                workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
                    application.getClientId(),
                    WorkflowConfigRealmType.WORKFLOW_CONFIG,
                    ProjectileWorkflow.Type.AbsenceApplication.name(),
                    verifier );
            }
        }

        workflowStarting.startWorkflow( application, workflowConfig, args, afterWorkflowStart );
    }

    @Override
    protected String getRelatedDocumentFieldName()
    {
        // employeeLink is the persisted key that ties an instance to its employee document.
        return "employeeLink";
    }

    @Override
    public String createInstanceMarker( Application application, Map<String, Object> argsMap )
    {
        // Builds the marker from the start arguments and the current application user, using the
        // same keys and types that start() puts into the map.
        Date startDate = (Date) argsMap.get( "startDate" );
        Date endDate = (Date) argsMap.get( "endDate" );
        WorkingTimeType absenceType = (WorkingTimeType) argsMap.get( "absenceType" );
        return createInstanceMarker( startDate, endDate, application.getUser(), absenceType );
    }

    @Override
    public String createInstanceMarker( ContextData contextData )
    {
        // Rebuilds the marker from persisted data, resolving the user from the employee link's
        // first key rather than from the current application.
        try
        {
            Value startDate = contextData.unpersist( "startDate" );
            Value endDate = contextData.unpersist( "endDate" );
            Value absenceType = contextData.unpersist( "absenceType" );
            Value initiator = contextData.unpersist( "employeeLink" );
            User user = null;
            // A missing employeeLink leaves the user null, giving an empty user part in the
            // marker; a link that exists but cannot be resolved is logged and also leaves it null.
            if ( initiator != null )
            {
                Application application = contextData.getApplication();
                DocumentLink employee = initiator.documentLinkValue();
                AccessManager accessManager = application.getAccessManager();
                String clientId = application.getClientId();
                if ( employee != null )
                {
                    try
                    {
                        String employeeKey = Links.getFirstKey( application, employee );
                        user = accessManager.getUserByName( clientId, employeeKey );
                    }
                    catch ( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                }
                else
                {
                    application.log( "could not find workflow initiator '" + initiator + "'" );
                }
            }
            return createInstanceMarker(
                startDate == null ? null : startDate.dateValue().getTime(),
                endDate == null ? null : endDate.dateValue().getTime(),
                user,
                absenceType == null ? null : WorkingTimeType.forName( absenceType.stringValue() ) );
        }
        catch ( Exception ex )
        {
            BSM.fatal( ex, "Error creating instance marker for workflow instance" );
            return null;
        }
    }

    private String createInstanceMarker( Date startDate, Date endDate, User user, WorkingTimeType absenceType )
    {
        // Joins start, end, user id and absence type with "-", with null dates and user as empty
        // parts. A null absence type concatenates as "null", so a marker with nothing known is
        // "---null".
        return
            ( startDate == null ? "" : dateFormat.format( startDate ) ) + "-"
                + ( endDate == null ? "" : dateFormat.format( endDate ) ) + "-"
                + ( user == null ? "" : user.getId() ) + "-"
                + absenceType;
    }
}
