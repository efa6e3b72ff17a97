/*
 * Sets up a confirmation workflow about an employee's tracked time up to an end date. It shows the
 * employee, the end date and an optional flex time value, and offers one extra action, Chart.
 * initActions copies the start values from transient into persisted variables at level 1.
 * performExtraAction hands the chart action to TimetrackingConfirmation.extraAction. Approval,
 * rejection and cancellation change nothing, and hasStarted returns false for every input.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class TimeShortFallConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    public static final String EMPLOYEE_VAR = "employee";
    static final String EMPLOYEE_NAME_VAR = "employee_name";
    /**
     * Key under which the end date arrives in the transient variables and is persisted; it matches
     * the workflow field named end.
     */
    public static final String END_VAR = "end";
    /**
     * Name of the Chart action. performExtraAction passes that action on unchanged.
     */
    static final String TIME_CHART = "PerformReport_DailyTrackedTime";
    static final String OCCUPATION_CHART = "PerformEmployeeOccupation";


    public TimeShortFallConfirmation( final Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TimeShortFallConfirmation.name() );

        // The Chart action is registered with TIME_CHART as its name; the remaining constructor
        // arguments are passed as given.
        Action action1 = new Action( TIME_CHART, new LocalizedString( "Action", "Chart" ), null, true,
        		true, null, null, null, null, null, null, ( byte ) 5 );
        extraActions.add( action1 );

        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        SimpleWorkflowField workflowField = new SimpleWorkflowField( "employeeLink", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        // The end field takes its type from the TrackingRestriction field of Employee.
        documentField = new SimpleDocumentField( application.getTemplate( "Default", "Employee" ).getField( "TrackingRestriction" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        workflowField = new SimpleWorkflowField( "end", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "ActualTime" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        documentField.setCaption( new LocalizedString( "Document", "flex time" ) );
        // The flex time field is typed after the ActualTime field of Job with its own caption. Its
        // name, including the space, must match the key that initActions checks.
        workflowField = new SimpleWorkflowField( "flex time", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        // The placeholders $employeeLink and $end name the workflow fields registered above.
        setMessagePattern( new LocalizedString( "Workflow", "for $employeeLink to $end" ) );

    }


    @Override
    public List< Action > getActions() {
        return extraActions;
    }


    @Override
    public void performExtraAction( final Action action, final Ballot ballot, final ContextData contextData ) {
        try {
            TimetrackingConfirmation.extraAction( action, ballot, contextData, true );
        } catch( Exception ex ) {
            BsmLogger.logger.error( "Error while performing extra action", ex );
        }
    }


    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }


    @Override
    public void initActions( final ContextData contextData, final int level ) throws WorkflowException {

        // At level 1, end is read as a DateTime and employeeLink as a Value, then both are
        // persisted in fresh Values. Any exception, for example a ClassCastException when end is
        // not a DateTime or a NullPointerException when employeeLink is absent, becomes a
        // WorkflowException.
        if ( level == 1 ) {
            try {
                DateTime endDate = ( DateTime ) contextData.getTransientVars().get( END_VAR );
                DocumentLink employee = ( ( Value ) contextData.getTransientVars().get( "employeeLink" ) ).documentLinkValue();
                contextData.persist( END_VAR, new Value( endDate, Value.TYPE_DATE ) );
                contextData.persist( "employeeLink", new Value( employee ) );
                // Flex time is optional: it is persisted only when the key is present, so starting
                // without it is allowed.
                if (contextData.getTransientVars().containsKey("flex time")) {
                    Value flexTime = ( Value ) contextData.getTransientVars().get( "flex time" );
                    contextData.persist("flex time", flexTime);
                }
            }catch( Exception ex ) {
               throw new WorkflowException( "Error restricting time trackings", ex );
            }
        }

    }


    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {
    	
    }


    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {
    	
    }


    @Override
    public void cancelActions( final ContextData contextData ) throws WorkflowException {
    }


    @Override
    public boolean hasStarted( final Application application, final Map< String, Object > argsMap ) {
    	// No instance ever counts as already running.
    	return false;    	
    }


    @Override
    protected String getRelatedDocumentFieldName() {
        // Instances relate to the employee link rather than to a document of their own.
        return "employeeLink";
    }


    @Override
    public void reloadActionsAndFields( final Application application, WorkflowUser delegator ) {

    }

}
