/*
 * Runs a workflow whose ballot groups are resolved by the Voters component and whose ballot shows
 * the employee link, begin and end as disabled fields. The start (initActions at level 1) copies
 * the employee, the period, an optional project and the restriction flag from the start's
 * transient variables into persisted variables. Approval and the chart action read them back with
 * unpersist, so the start must have run first. The static helpers let callers read the current
 * restriction or confirm times without a workflow.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.TimeBitCheckState;
import de.norvovex.workflow.base.function.SetTTConfirmationDateInEmployee;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

/**
 * Workflow that confirms an employee's time bits of a period (begin to end). On approval the
 * unchecked time bits of the period are checked, the employee's time tracking is restricted to the
 * end of the period when the start asked for it ("RestrictPeriod") and the date of the
 * confirmation is noted in the employee.
 */
public class TimetrackingConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass
    implements ProjectileWorkflowStandards {

    /**
     * Name of the extra action and also the chart action looked up in ChartRegistry for the
     * employee's document type, so a chart must be registered under this name for that type.
     */
    static final String TIME_CHART = "PerformReport_DailyTrackedTime";
    /**
     * Name of the start's transient flag; when it is given, approval also restricts tracking to
     * the end.
     */
    static final String RESTRICT_PERIOD_VAR = "RestrictPeriod";


    public TimetrackingConfirmation( Application application ) {
        this( application, ProjectileWorkflow.Type.TimetrackingConfirmation.name() );
    }


    public TimetrackingConfirmation( Application application, String workflowName ) {
        // The Voters component, fetched from the application, is handed to the base class as the
        // resolver of the ballot's voter groups.
        super( application.getComponentOfType( Voters.class ), application, workflowName );

        // The chart action goes into extraActions, the list getActions hands out;
        // performExtraAction runs it.
        extraActions.add( new Action( TIME_CHART, new LocalizedString( "Action", "Chart" ), null, true,
            true, null, null, null, null, null, null, ( byte ) 5 ) );

        // Each variable borrows the layout of an existing template field: the employee link that
        // of Job.Employee, begin and end that of the employee's TrackingRestriction date.
        addField( application, EMPLOYEE_LINK_VAR, "Job", "Employee" );
        addField( application, BEGIN_VAR, "Employee", "TrackingRestriction" );
        addField( application, END_VAR, "Employee", "TrackingRestriction" );
        setMessagePattern( new LocalizedString( "Workflow", "for $employeeLink from $begin to $end" ) );
    }


    /**
     * Copies the template field, disables it, and adds it as a workflow field under the variable's
     * name, shown in the ballot view and in both messages.
     */
    private void addField( Application application, String name, String type, String field ) {
        SimpleDocumentField documentField =
            new SimpleDocumentField( application.getTemplate( "Default", type ).getField( field ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        SimpleWorkflowField workflowField = new SimpleWorkflowField( name, documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );
    }


    /**
     * The day up to which the employee's time tracking is restricted (a new object the caller may
     * change); the beginning of time for an employee never restricted.
     */
    public static DateTime getLastTrackingRestriction( Document employee ) {
        // A field the document lacks and a field present but empty both fall through to the
        // default below.
        if ( employee.hasValue( "TrackingRestriction" ) && !employee.getValue( "TrackingRestriction" ).isNull() ) {
            return new DateTime( employee.dateValue( "TrackingRestriction" ) );
        }
        // As the exclusive lower bound of performWithoutWorkflow's query, this default leaves
        // every earlier time bit in range.
        return new DateTime( 0L );
    }


    /**
     * Whether the confirmation of the employee's times of the period needs the workflow. Nothing
     * shows when a period may pass without it, so every confirmation takes the workflow.
     */
    public static boolean checkWorkflowTolerance( de.norvovex.projectile.Projectile projectile, Document employee,
                                                  DateTime begin, DateTime end ) {
        return true;
    }


    /**
     * Confirms the employee's times up to the end without a workflow, as an approval does: the
     * unchecked time bits since the last restriction are checked and tracking is restricted to the
     * end.
     */
    public static void performWithoutWorkflow( Document employee, DateTime end, DirectoryService directoryService,
                                               Application application ) {
        // Time bits are joined to their job so the next filter can test the job's employee.
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
        query.add( Query.exp( "Job.Employee", "=", new Value( employee.createDocumentLink() ) ) );
        // The lower bound is exclusive because bits up to the restriction were checked when it was
        // set, while end is inclusive; a restriction on day 10 and an end on day 20 check the bits
        // of days 11 to 20.
        query.add( Query.exp( "Date", ">", new Value( getLastTrackingRestriction( employee ) ) ) );
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        query.add( Query.exp( "CheckState", "!=", new Value( TimeBitCheckState.CHECKED.name() ) ) );
        try {
            // Each bit is saved on its own, so a failure part way leaves the earlier bits checked
            // and the restriction unchanged.
            for ( Document ttDoc : application.perform( query ) ) {
                ttDoc.setValue( "CheckState", TimeBitCheckState.CHECKED.name() );
                ttDoc.save( true );
            }
            employee.setValue( "TrackingRestriction", new Value( end ) );
            employee.save( true );
        } catch ( DatastoreException ex ) {
            // Failures are only logged, so the caller gets no sign that the confirmation stopped.
            application.log( ex );
        } catch ( ApplicationException ex ) {
            application.log( ex );
        }
    }


    /**
     * Runs the chart of the action on the employee of the workflow for its period; with
     * upToEndOnly the period runs from the employee's last restriction to the end.
     */
    public static void extraAction( Action action, Ballot ballot, ContextData contextData, boolean upToEndOnly )
        throws Exception {
        Application application = contextData.getApplication();
        // The employee is loaded from the persisted link, so this needs initActions to have stored
        // it.
        Document employee = application.load( contextData.unpersist( EMPLOYEE_LINK_VAR ).documentLinkValue() );
        DateTime end = contextData.unpersist( END_VAR ).dateValue();
        // With upToEndOnly the chart covers everything since the last restriction;
        // performExtraAction passes false, so the ballot's chart shows exactly the workflow's
        // period.
        DateTime begin = upToEndOnly ? getLastTrackingRestriction( employee )
            : contextData.unpersist( BEGIN_VAR ).dateValue();
        // Start and End are set on the loaded document only and not saved; the chart gets its
        // parameters from this document.
        employee.setValue( "Start", new Value( begin ) );
        employee.setValue( "End", new Value( end ) );
        Chart chart = ChartRegistry.createChart( application, employee.getType(), action.getName() );
        chart.execute( new DocumentBasedChartParameters( employee ), false );
    }


    @Override
    public List<Action> getActions() {
        return extraActions;
    }


    @Override
    public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
        // Any failure of the chart is logged, so the ballot action never raises an exception.
        try {
            extraAction( action, ballot, contextData, false );
        } catch ( Exception ex ) {
            contextData.getApplication().log( ex );
        }
    }


    /**
     * Keeps the employee, the period and (for a project's confirmation) the project of the start.
     */
    @Override
    public void initActions( ContextData contextData, int level ) throws WorkflowException {
        // Only the start level persists the variables; other levels leave them as they are.
        if ( level != 1 ) {
            return;
        }
        try {
            // The employee may arrive as a Value or as a bare DocumentLink; both are stored as a
            // Value.
            Object employee = contextData.getTransientVars().get( EMPLOYEE_LINK_VAR );
            contextData.persist( EMPLOYEE_LINK_VAR, employee instanceof Value ? (Value) employee
                : new Value( (DocumentLink) employee ) );
            // Begin and end must be DateTime objects; any other type fails the cast, which the
            // catch below wraps.
            contextData.persist( BEGIN_VAR, new Value( (DateTime) contextData.getTransientVars().get( BEGIN_VAR ) ) );
            contextData.persist( END_VAR, new Value( (DateTime) contextData.getTransientVars().get( END_VAR ) ) );
            Object project = contextData.getTransientVars().get( PROJECT_LINK_VAR );
            if ( project != null ) {
                contextData.persist( PROJECT_LINK_VAR, project instanceof Value ? (Value) project
                    : new Value( (DocumentLink) project ) );
            }
            Object restrict = contextData.getTransientVars().get( RESTRICT_PERIOD_VAR );
            if ( restrict != null ) {
                // Any non-null value is kept as its text; approvalActions then tests only whether
                // a value was kept, not what it says.
                contextData.persist( RESTRICT_PERIOD_VAR, new Value( restrict.toString() ) );
            }
        } catch ( RuntimeException ex ) {
            throw new WorkflowException( "Error starting the time tracking confirmation", ex );
        }
    }


    @Override
    public void approvalActions( ContextData contextData ) throws WorkflowException {
        Application application = contextData.getApplication();
        DocumentLink employeeLink = contextData.unpersist( EMPLOYEE_LINK_VAR ).documentLinkValue();
        DateTime begin = contextData.unpersist( BEGIN_VAR ).dateValue();
        DateTime end = contextData.unpersist( END_VAR ).dateValue();

        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
        query.add( Query.exp( "Job.Employee", "=", new Value( employeeLink ) ) );
        // Here begin is inclusive and the period is the workflow's own, unlike
        // performWithoutWorkflow, which starts after the last restriction.
        query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        query.add( Query.exp( "CheckState", "!=", new Value( TimeBitCheckState.CHECKED.name() ) ) );
        CollectionDocument timeTrackings = application.perform( query );
        try {
            for ( Document ttDoc : timeTrackings ) {
                ttDoc.setValue( "CheckState", TimeBitCheckState.CHECKED.name() );
                ttDoc.save( true );
            }
            // The employee is loaded and restricted only when the start gave RestrictPeriod.
            Value restrict = contextData.unpersist( RESTRICT_PERIOD_VAR );
            if ( restrict != null && !restrict.isNull() ) {
                Document employee = application.load( employeeLink );
                employee.setValue( "TrackingRestriction", new Value( end ) );
                employee.save( true );
            }
        } catch ( DatastoreException ex ) {
            // Either failure stops the approval, so the confirmation date below is not set.
            throw new WorkflowException( "Cannot confirm the time trackings", ex );
        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot confirm the time trackings", ex );
        }
        // Runs only after every bit is saved; it is passed the workflow's initiator, not the
        // employee link.
        SetTTConfirmationDateInEmployee.setDate( application, contextData.getInitiator(),
            application.getComponentOfType( DirectoryService.class ) );
    }


    @Override
    protected String getRelatedDocumentFieldName() {
        // The employee link names the workflow's related document.
        return EMPLOYEE_LINK_VAR;
    }
}
