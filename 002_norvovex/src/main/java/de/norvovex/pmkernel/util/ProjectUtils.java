package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Project;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Helpers on projects and their budgets.
 */
public class ProjectUtils {

    /**
     * The document types a project's tracking is dated by, with the fields of their first and
     * their last date.
     */
    private static final String[][] DATE_FIELDS = {
        { "Travel", "TimeBegin", "TimeEnd" },
        { "Drive", "DriveBegin", "DriveEnd" },
        { "Receipt", "Date", "Date" },
        { "InvoiceHeader", "InvoiceDate", "InvoiceDate" },
        { "OfferHeader", "OfferDate", "OfferDate" },
        { "ConfirmationHeader", "ConfirmationDate", "ConfirmationDate" } };


    /**
     * The earliest date of the project's documents of the type (with deep also those of its
     * subprojects); null when none is dated.
     */
    public static DateTime getFirstDocumentOfType( Project project, String documentType, boolean deep ) {
        return getDocumentDate( project, documentType, deep, true );
    }


    /**
     * The latest date of the project's documents of the type (with deep also those of its
     * subprojects); null when none is dated.
     */
    public static DateTime getLastDocumentOfType( Project project, String documentType, boolean deep ) {
        return getDocumentDate( project, documentType, deep, false );
    }


    private static DateTime getDocumentDate( Project project, String documentType, boolean deep, boolean first ) {
        String field = null;
        // The last matching row wins. A type not listed gives null instead of an error.
        for ( String[] fields : DATE_FIELDS ) {
            if ( fields[0].equals( documentType ) ) {
                field = first ? fields[1] : fields[2];
            }
        }
        if ( field == null ) {
            return null;
        }
        DateTime result = null;
        // With deep, the documents of the subprojects are included.
        CollectionDocument documents = project.getActualOfType( deep, false, documentType );
        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
            DateTime date = documents.getDocument( i ).dateValue( field );
            // Documents without the date are skipped. On equal dates the one found first is kept.
            if ( date != null && ( result == null || ( first ? date.compare( result ) < 0 : date.compare( result ) > 0 ) ) ) {
                result = date;
            }
        }
        return result;
    }



    /**
     * The part of a "Budget" document's internal (BudgetIntern) or external (BudgetExtern) amount
     * that falls into the period start..end (null: open at that end). The amount is spread evenly
     * over the days of the budget period, DateBegin to DateEnd inclusive; a period open at both
     * ends takes the whole amount, a budget without both dates counts in no bounded period.
     */
    public static double getBudgetCost( Document budget, boolean internal, DateTime start, DateTime end ) {

        double amount = budget.doubleValue( internal ? "BudgetIntern" : "BudgetExtern" );
        // With both ends open the whole amount counts, even for a budget without dates.
        if ( start == null && end == null ) {
            return amount;
        }

        DateTime begin = budget.dateValue( "DateBegin" );
        DateTime last = budget.dateValue( "DateEnd" );
        if ( begin == null || last == null ) {
            return 0.0;
        }
        // The span runs from midnight of the first day to midnight after the last, so the last day
        // counts whole.
        DateTime from = new DateTime( begin );
        from.setMidnight( false );
        DateTime to = new DateTime( last );
        to.setMidnight( false );
        to.add( Calendar.DAY_OF_MONTH, 1 );

        long budgetFrom = from.getTime().getTime();
        long budgetTo = to.getTime().getTime();
        // The period is clipped to the budget span; an open end takes the budget's own bound.
        long periodFrom = start == null ? budgetFrom : Math.max( budgetFrom, start.getTime().getTime() );
        long periodTo = end == null ? budgetTo : Math.min( budgetTo, end.getTime().getTime() );
        // No overlap, or DateEnd before DateBegin, gives 0 instead of a negative share or a
        // division by zero.
        if ( budgetTo <= budgetFrom || periodTo <= periodFrom ) {
            return 0.0;
        }
        // For example, 1000 budgeted from 1 to 10 March spans 10 days; a period from 6 March 00:00
        // with an open end gets 5/10, which is 500.
        return amount * ( periodTo - periodFrom ) / ( budgetTo - budgetFrom );
    }

    /**
     * The project states the project may change into from the source state: those the state
     * allows (no way back to passive once the project has work on it), without the active state
     * when activating is prevented and without advance when that is prevented, and only those
     * the project workflow allows for the project. The states are the values the project's field
     * Active offers.
     */
    public static Collection<Value> getAllowedTransitions( Application application, Value sourceState,
            boolean projectInProcess, boolean preventActivate, boolean preventAdvance, Document project ) {
        ProjectActivity source = ProjectActivity.forName( sourceState == null ? null : sourceState.stringValue() );
        ProjectWorkflowManager projectWorkflowManager = application.getComponentOfType( ProjectWorkflowManager.class );
        Collection<Value> result = new ArrayList<Value>();
        com.cyteto.v20.document.template.DocumentField field = project.getField( "Active" );
        // Without an Active field there are no candidate states and the result is empty.
        ValueList states = field == null ? new ValueList() : field.getAvailableValues( application, project, null );
        for ( Value state : states ) {
            ProjectActivity target = ProjectActivity.forName( state.stringValue() );
            // The state rules are checked first and the workflow after; a refusal by either drops
            // the state.
            if ( !source.isTransitionPossible( target, projectInProcess )
                    || ( preventActivate && target == ProjectActivity.ACTIVE )
                    || ( preventAdvance && target == ProjectActivity.ADVANCE ) ) {
                continue;
            }
            // Without a workflow manager component only the state rules apply.
            if ( projectWorkflowManager != null && !projectWorkflowManager.allowStateChangeSingle(
                    project, source.toString(), target.toString() ).ok ) {
                continue;
            }
            // The state is added by its ProjectActivity name, not as the offered Value.
            result.add( new Value( target.toString() ) );
        }
        return result;
    }

    /**
     * The project transitions of the workflow configuration (datastore WorkflowConfig) that lead
     * from the source state to the target state; a transition naming no source or no target
     * states holds for any.
     */
    public static CollectionDocument getRelevantTransitions( Application application, Value sourceState,
            Value targetState ) {
        CollectionDocument result = new CollectionDocument( application );
        Query query = Query.create( false, "ProjectTransition" );
        // Transitions are read from the WorkflowConfig datastore.
        query.setDatastore( "WorkflowConfig" );
        for ( Document transition : application.performQuery( query ) ) {
            if ( contains( transition, "SourceStates", sourceState ) && contains( transition, "TargetStates", targetState ) ) {
                result.addDocument( transition );
            }
        }
        return result;
    }

    private static boolean contains( Document transition, String field, Value state ) {
        ValueList states = transition.has( field ) ? transition.collectionValue( field ) : null;
        // A missing or empty list matches any state, even null; a filled list never matches a null
        // state.
        return states == null || states.isEmpty() || ( state != null && states.contains( state ) );
    }

    /**
     * Whether the project may change into the new state: the project workflow's transitions from
     * its current state allow it for the project and its subprojects. A refusal names the project.
     */
    public static ProjectStateChangeReply canChangeProjectState( Document project, String newState ) {
        ProjectWorkflowManager projectWorkflowManager =
            project.getApplication().getComponentOfType( ProjectWorkflowManager.class );
        // Without a workflow manager a new reply is returned with no check made.
        if ( projectWorkflowManager == null ) {
            return new ProjectStateChangeReply();
        }
        ProjectStateChangeReply reply = projectWorkflowManager.allowStateChange(
            project, project.stringValue( "Active" ), newState, false );
        if ( !reply.ok ) {
            // Naming the refusing project matters because changeState walks subprojects and
            // parents and merges their replies.
            reply.invalidProject = project;
            if ( reply.message != null ) {
                reply.log( LogLevel.WARNING, reply.message );
            }
        }
        return reply;
    }

    /**
     * Sets the project into the new state if the project workflow allows it: tells the project
     * workflow of the change (which starts the actions of an activated project), stores the state
     * with a state history entry (with the comment and the due date put aside for the project)
     * where the application has state histories, then the same for the subprojects (changeSubs)
     * and the parent projects (changeParents).
     */
    public static ProjectStateChangeReply changeState( Document project, ProjectActivity targetState, String newState,
            boolean changeSubs, boolean changeParents, Value comment ) {
        // Each project in the recursion is checked on its own. A refusal returns before its own
        // subprojects or parents are touched.
        ProjectStateChangeReply reply = canChangeProjectState( project, newState );
        if ( !reply.ok ) {
            return reply;
        }
        Application application = project.getApplication();
        try {
            // Active is set before stateChanged, so the workflow sees the new state on the
            // document before it is saved.
            project.setValue( "Active", new Value( newState ) );
            ProjectWorkflowManager projectWorkflowManager = application.getComponentOfType( ProjectWorkflowManager.class );
            if ( projectWorkflowManager != null ) {
                projectWorkflowManager.stateChanged( project );
            }
            // The project is saved before the history entry. If the history then fails, the state
            // stays changed while the reply reports an error.
            project.save( true );
            if ( application.getTemplate( "ProjectStateHistory" ) != null ) {
                Document history = application.create( "ProjectStateHistory" );
                history.setValue( "Project", new Value( project.createDocumentLink() ) );
                history.setValue( "Date", new Value( application.now() ) );
                history.setValue( "Active", new Value( newState ) );
                if ( comment != null && !comment.isNull() ) {
                    history.setValue( "Comment", comment );
                }
                // The due date is looked up by the project's Project field; a stored object that
                // is not a Value is ignored.
                Object dueDate = application.getData( "DueDateProject_" + project.stringValue( "Project" ) );
                if ( dueDate instanceof Value ) {
                    history.setValue( "DueDate", (Value) dueDate );
                }
                history.save( true );
            }
        }
        catch ( Exception ex ) {
            reply.ok = false;
            reply.invalidProject = project;
            reply.log( LogLevel.ERROR, new LocalizedString( "System", "State of $0 not changed: $1",
                project.getDisplayName( true ), ex.getMessage() ) );
            return reply;
        }
        Project projectUtil = new Project( project );
        // Subprojects recurse with subprojects only and parents with parents only, so the
        // recursion runs one way and never back.
        if ( changeSubs ) {
            for ( Document subProject : projectUtil.getSubprojects( false, false ) ) {
                // A failing subproject doesn't stop its siblings; its log joins this reply.
                log( reply, changeState( subProject, targetState, newState, true, false, comment ) );
            }
        }
        if ( changeParents ) {
            Document parent = projectUtil.getParent( false );
            if ( parent != null ) {
                log( reply, changeState( parent, targetState, newState, false, true, comment ) );
            }
        }
        return reply;
    }

    /**
     * Sets the project into the state (its name) as the six-argument form does, without
     * subprojects, parents or comment; a refusal is shown in the view when there is one.
     */
    public static ProjectStateChangeReply changeState( Document project, ProjectActivity targetState,
            com.cyteto.v20.gui.View view ) {
        return changeState( project, targetState, targetState.getName(), view );
    }

    public static ProjectStateChangeReply changeState( Document project, ProjectActivity targetState, String newState,
            com.cyteto.v20.gui.View view ) {
        ProjectStateChangeReply reply = changeState( project, targetState, newState, false, false, null );
        // Without a view a refusal is only in the returned reply.
        if ( !reply.ok && view != null ) {
            view.showLog( reply.getLog() );
        }
        return reply;
    }

    /**
     * Sums the project up again (planned and actual times and costs) and saves it, first its
     * subprojects where asked for, then its parent projects; a failure is an application error.
     */
    public static void recalculate( Document project, boolean subProjects ) throws com.cyteto.v20.application.ApplicationException {
        try {
            new Project( project ).hasChangedImpl( subProjects, true,
                de.norvovex.pmkernel.cache.ComputationCache.getInstance( project.getApplication() ), true, true );
        } catch ( com.cyteto.v20.util.BaseException ex ) {
            throw new com.cyteto.v20.application.ApplicationException( "Cannot recalculate " + project.getDisplayName(), ex );
        }
    }

    public static void recalculate( Document project ) throws com.cyteto.v20.application.ApplicationException {
        recalculate( project, false );
    }

    /**
     * Takes the customer's SAP fields (those named "SAP...", e.g. SAPFirma, SAPAdresse) that the
     * project has too, where they hold a value; the view shows them.
     */
    public static void setSAPFields( com.cyteto.v20.gui.View view, Document project ) {
        Document customer = linked( project, "Customer" );
        // With no customer linked, or one that is gone, nothing is taken, but the view is still
        // redisplayed.
        for ( int i = 0; customer != null && i < customer.size(); i++ ) {
            String field = customer.getName( i );
            // Only fields the project already has are filled, and empty customer values never
            // clear the project's.
            if ( field.startsWith( "SAP" ) && project.hasValue( field ) && !customer.getValue( i ).isNull() ) {
                project.setValue( field, customer.getValue( i ) );
            }
        }
        view.redisplay();
    }

    /**
     * Puts the address (Address) of the contact in the contact field into the project's field of
     * the contact field's name with "Address" (e.g. Contact4Address), none without a contact; the
     * view shows it.
     */
    public static void setContactAddress( com.cyteto.v20.gui.View view, String contactField, Document project ) {
        String addressField = contactField + "Address";
        // A project without the address field is left as is and the view is not redisplayed.
        if ( !project.hasValue( addressField ) ) {
            return;
        }
        Document contact = linked( project, contactField );
        // With no contact, or a contact without an Address, an empty document link is set, which
        // clears the old address.
        project.setValue( addressField, contact == null || !contact.hasValue( "Address" ) ? new Value( Value.TYPE_DOCUMENT_LINK )
            : contact.getValue( "Address" ) );
        view.redisplay();
    }

    /** The document linked in the field, null when the field is empty or the document is gone. */
    private static Document linked( Document document, String field ) {
        if ( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
            return null;
        }
        try {
            return document.getApplication().load( document.documentLinkValue( field ) );
        } catch ( com.cyteto.v20.datastore.DataNotFoundException ex ) {
            document.getApplication().log( ex );
            return null;
        }
    }

    /**
     * Hands the project's customer (Customer, with Contact where both have it) down to all its
     * subprojects and saves those that changed.
     */
    public static void inheritCustomer( Document project ) throws com.cyteto.v20.datastore.DatastoreException,
            com.cyteto.v20.application.ApplicationException {
        for ( Document subProject : new Project( project ).getSubprojects( true, false ) ) {
            // The project's value is set as it stands, so an empty customer clears the
            // subprojects' too.
            subProject.setValue( "Customer", project.getValue( "Customer" ) );
            if ( subProject.hasValue( "Contact" ) && project.hasValue( "Contact" ) ) {
                subProject.setValue( "Contact", project.getValue( "Contact" ) );
            }
            // Subprojects that already held the same values are not saved.
            if ( subProject.needSave() ) {
                subProject.save( true, false );
            }
        }
    }

    /**
     * Gives the stored documents of each of the document types that belong to the project or its
     * subprojects the project's customer, saving those that changed.
     */
    public static void inheritCustomerInProjectDokuments( ValueList documentTypes, Document project )
            throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
        for ( Value type : documentTypes ) {
            for ( Document document : new Project( project ).getActualOfType( true, false, type.stringValue() ) ) {
                // Documents without a Customer field are passed over.
                if ( document.hasValue( "Customer" ) ) {
                    document.setValue( "Customer", project.getValue( "Customer" ) );
                    if ( document.needSave() ) {
                        document.save( true, false );
                    }
                }
            }
        }
    }

    /**
     * Hands the project's External flag down to all its subprojects and their jobs, saving those
     * that changed; a document that can't be saved is shown in the view and skipped.
     */
    public static void inheritExternalFlag( Document project, com.cyteto.v20.gui.View view ) {
        Project projectUtil = new Project( project );
        CollectionDocument documents = projectUtil.getSubprojects( true, false );
        // The jobs are added to the subprojects' list so that one loop handles both.
        documents.add( projectUtil.getJobs( true, false ), false );
        for ( Document document : documents ) {
            if ( !document.hasValue( "External" ) ) {
                continue;
            }
            document.setValue( "External", project.getValue( "External" ) );
            try {
                if ( document.needSave() ) {
                    document.save( true, false );
                }
            } catch ( Exception ex ) {
                project.getApplication().log( ex );
                view.showError( ex.getMessage() );
            }
        }
    }

    /**
     * A new invoice (not stored yet) of the project, for its customer, dated today.
     */
    public static Document newInvoiceFromProject( Application application, Document project ) {
        Document invoice = application.createDocument( "InvoiceHeader" );
        invoice.setValue( "Project", new Value( project.createDocumentLink() ) );
        if ( project.hasValue( "Customer" ) ) {
            invoice.setValue( "Customer", project.getValue( "Customer" ) );
        }
        invoice.setValue( "InvoiceDate", new Value( new DateTime() ) );
        return invoice;
    }

    /**
     * Makes a job of the project for each member of its team (ProjectTeam) that has none in the
     * project yet, stores it in the project's Jobs and saves the project; the view shows how many
     * were made.
     */
    public static void generateJobsForTeam( com.cyteto.v20.gui.View view, Document project ) throws Exception {
        Application application = project.getApplication();
        ValueList employeesWithJobs = new ValueList();
        // Employees who already have a job here are collected first, so running this again makes
        // no duplicates.
        for ( Document job : new Project( project ).getJobs( false, false ) ) {
            employeesWithJobs.add( job.getValue( "Employee" ) );
        }
        int made = 0;
        for ( Value employee : project.collectionValue( "ProjectTeam" ) ) {
            if ( employeesWithJobs.contains( employee ) ) {
                continue;
            }
            Document job = application.create( "Job" );
            job.setValue( "Project", new Value( project.createDocumentLink() ) );
            job.setValue( "TopProject", new Value( new Project( project ).getTopProject( false ).createDocumentLink() ) );
            job.setValue( "Employee", employee );
            job.setValue( "Description", project.getValue( "Description" ) );
            // The job is numbered and saved before its link goes into Jobs.
            job.autoNumber( "Job" );
            job.save( true, false );
            project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
            // A member listed twice in ProjectTeam still gets one job.
            employeesWithJobs.add( employee );
            made++;
        }
        // With no new jobs the project isn't saved, but the count 0 is still shown.
        if ( made > 0 ) {
            project.save( true, false );
        }
        view.showInfo( new LocalizedString( "System", "$0 jobs created", String.valueOf( made ) ).toString( application ) );
    }

    /**
     * Runs the chart on the parameters and shows its result; an invalid result shows its error in
     * the view.
     */
    public static void performChart( com.cyteto.v20.chart.Chart chart, Document parameters, com.cyteto.v20.gui.View view ) {
        Application application = parameters.getApplication();
        com.cyteto.v20.chart.ChartResult result =
            chart.execute( new com.cyteto.v20.chart.base.DocumentBasedChartParameters( parameters ), true );
        // A null result shows nothing, not even an error.
        if ( result == null ) {
            return;
        }
        if ( !result.getValid() ) {
            view.showError( result.getErrorMessage().toString( application ) );
        } else if ( result.getView() != null ) {
            application.show( result.getView() );
        }
    }

    /**
     * Shows the dialog of a chart of the project (the parameters' first input) before it runs:
     * the parameters are put aside for the project ("CurrentChart_" and its key, see chartKey),
     * the dialog offers the chart's name, period, Start, End and report selection, and its events
     * (PerformChartOK, ConfirmChartPeriod, ReportDesigner, PerformBackground ...) go to the
     * listener.
     */
    public static void showChartDialogue( com.cyteto.v20.gui.View view, Document parameters, String chartName,
            com.cyteto.v20.application.ExtendedActionListener listener ) throws Exception {
        Application application = parameters.getApplication();
        Document project = application.load( parameters.collectionValue( "Inputdata" ).get( 0 ).documentLinkValue() );
        // The parameters are stored under the project's key so performChartNow finds them after
        // the dialog; a second dialog for the same project replaces them.
        application.putData( "CurrentChart_" + chartKey( project ), parameters );
        Document dialog = new Document( application );
        dialog.addValue( "Project", new Value( project.createDocumentLink() ) );
        // The field is hidden but kept so performChartNow can follow it back to the stored
        // parameters.
        dialog.setProperty( "Project", "Visible", new Value( false ) );
        dialog.addValue( "ChartName", new Value( chartName ) );
        dialog.setProperty( "ChartName", "Enabled", new Value( false ) );
        dialog.addValue( "ChartPeriod", new Value( Value.TYPE_STRING ) );
        dialog.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriod" ) );
        dialog.addValue( "Start", parameters.getValue( "Start" ) );
        dialog.addValue( "End", parameters.getValue( "End" ) );
        dialog.addValue( "ReportSelection", parameters.hasValue( "ReportSelection" )
            ? parameters.getValue( "ReportSelection" ) : new Value( Value.TYPE_STRING ) );
        application.show( new com.cyteto.v20.gui.SimpleInputDialog(
            application.getCaption( "Chart", chartName ), dialog, listener, chartName ) );
    }

    /**
     * The key the chart parameters of the project are put aside under (see the listeners'
     * confirmChartPeriod): a project's Project, a plan project's Id.
     */
    private static String chartKey( Document project ) {
        // Storing and lookup must build the same key; any type other than Project uses Id.
        return project.stringValue( "Project".equals( project.getType() ) ? "Project" : "Id" );
    }

    /**
     * Runs the chart of the dialog shown by showChartDialogue: the parameters put aside for its
     * project, with the dialog's Start and End, on the chart registered for their type and chart
     * action; the dialog closes, an error shows in the view shown before it.
     */
    public static void performChartNow( Application application, com.cyteto.v20.gui.View view, Document dialog )
            throws Exception {
        Document project = dialog.followLink( "Project" );
        Document parameters = (Document) application.getData( "CurrentChart_" + chartKey( project ) );
        // With nothing stored for this project, the dialog stays open and no chart runs.
        if ( parameters == null ) {
            return;
        }
        parameters.setValue( "Start", dialog.getValue( "Start" ) );
        parameters.setValue( "End", dialog.getValue( "End" ) );
        // The dialog closes first, so getCurrentView is the view shown before it, and that view
        // receives any error.
        application.close( view );
        performChart( com.cyteto.v20.chart.ChartRegistry.createChart( application, parameters.getType(),
            parameters.stringValue( "ChartAction" ) ), parameters, application.getCurrentView() );
    }

    private static void log( ProjectStateChangeReply reply, ProjectStateChangeReply subReply ) {
        // Only failures are merged. One failing subproject or parent fails the whole reply while
        // the others keep their change.
        if ( !subReply.ok ) {
            reply.ok = false;
            reply.getLog().logAll( subReply.getLog() );
        }
    }

}
