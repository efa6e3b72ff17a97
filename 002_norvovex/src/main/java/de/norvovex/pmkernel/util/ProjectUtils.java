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
        for ( String[] fields : DATE_FIELDS ) {
            if ( fields[0].equals( documentType ) ) {
                field = first ? fields[1] : fields[2];
            }
        }
        if ( field == null ) {
            return null;
        }
        DateTime result = null;
        CollectionDocument documents = project.getActualOfType( deep, false, documentType );
        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
            DateTime date = documents.getDocument( i ).dateValue( field );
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
        if ( start == null && end == null ) {
            return amount;
        }

        DateTime begin = budget.dateValue( "DateBegin" );
        DateTime last = budget.dateValue( "DateEnd" );
        if ( begin == null || last == null ) {
            return 0.0;
        }
        DateTime from = new DateTime( begin );
        from.setMidnight( false );
        DateTime to = new DateTime( last );
        to.setMidnight( false );
        to.add( Calendar.DAY_OF_MONTH, 1 );

        long budgetFrom = from.getTime().getTime();
        long budgetTo = to.getTime().getTime();
        long periodFrom = start == null ? budgetFrom : Math.max( budgetFrom, start.getTime().getTime() );
        long periodTo = end == null ? budgetTo : Math.min( budgetTo, end.getTime().getTime() );
        if ( budgetTo <= budgetFrom || periodTo <= periodFrom ) {
            return 0.0;
        }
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
        ValueList states = field == null ? new ValueList() : field.getAvailableValues( application, project, null );
        for ( Value state : states ) {
            ProjectActivity target = ProjectActivity.forName( state.stringValue() );
            if ( !source.isTransitionPossible( target, projectInProcess )
                    || ( preventActivate && target == ProjectActivity.ACTIVE )
                    || ( preventAdvance && target == ProjectActivity.ADVANCE ) ) {
                continue;
            }
            if ( projectWorkflowManager != null && !projectWorkflowManager.allowStateChangeSingle(
                    project, source.toString(), target.toString() ).ok ) {
                continue;
            }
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
        return states == null || states.isEmpty() || ( state != null && states.contains( state ) );
    }

    /**
     * Whether the project may change into the new state: the project workflow's transitions from
     * its current state allow it for the project and its subprojects. A refusal names the project.
     */
    public static ProjectStateChangeReply canChangeProjectState( Document project, String newState ) {
        ProjectWorkflowManager projectWorkflowManager =
            project.getApplication().getComponentOfType( ProjectWorkflowManager.class );
        if ( projectWorkflowManager == null ) {
            return new ProjectStateChangeReply();
        }
        ProjectStateChangeReply reply = projectWorkflowManager.allowStateChange(
            project, project.stringValue( "Active" ), newState, false );
        if ( !reply.ok ) {
            reply.invalidProject = project;
            if ( reply.message != null ) {
                reply.log( LogLevel.WARNING, reply.message );
            }
        }
        return reply;
    }

    /**
     * Sets the project into the new state if the project workflow allows it: stores the state
     * with a state history entry (with the comment and the due date put aside for the project)
     * where the application has state histories, then the same for the subprojects (changeSubs)
     * and the parent projects (changeParents).
     */
    public static ProjectStateChangeReply changeState( Document project, ProjectActivity targetState, String newState,
            boolean changeSubs, boolean changeParents, Value comment ) {
        ProjectStateChangeReply reply = canChangeProjectState( project, newState );
        if ( !reply.ok ) {
            return reply;
        }
        Application application = project.getApplication();
        try {
            project.setValue( "Active", new Value( newState ) );
            project.save( true );
            if ( application.getTemplate( "ProjectStateHistory" ) != null ) {
                Document history = application.create( "ProjectStateHistory" );
                history.setValue( "Project", new Value( project.createDocumentLink() ) );
                history.setValue( "Date", new Value( application.now() ) );
                history.setValue( "Active", new Value( newState ) );
                if ( comment != null && !comment.isNull() ) {
                    history.setValue( "Comment", comment );
                }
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
        if ( changeSubs ) {
            for ( Document subProject : projectUtil.getSubprojects( false, false ) ) {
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

    private static void log( ProjectStateChangeReply reply, ProjectStateChangeReply subReply ) {
        if ( !subReply.ok ) {
            reply.ok = false;
            reply.getLog().logAll( subReply.getLog() );
        }
    }

}
