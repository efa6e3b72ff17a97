/*
 * Runs one invitation workflow for each invited employee of a time-entry document and keeps the
 * document's lists Users, Outstanding, Confirmed and Excused in step with each answer.
 * startWorkflow is called with a view on the document. It walks Users, starts a workflow for each
 * user not yet handled, adds that user to Outstanding and saves the document once at the end. Each
 * workflow carries the values timeEntry, inviterLink and employeeLink, which initActions persists
 * at level 1. approvalActions and rejectionActions read them back with unpersist and move the
 * participant between lists, while hasStarted and isStillValid check the same time entry.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.NoTypeDocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.projectile.EmployeeApplication;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeEntryInvitation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    /**
     * Registers three workflow fields, each copied from an existing template field, renamed and
     * marked with Enabled set to false. The time entry is typed after the Travel field of Receipt,
     * and the inviter and the participant both after the Employee field of Job. Their workflow
     * names timeEntry, inviterLink and employeeLink must match the keys that startWorkflow puts in
     * its argument map and that initActions persists.
     */
    public TimeEntryInvitation( final Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TimeEntryInvitation.name() );

        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Receipt" ).getField( "Travel" ) );
        documentField.setName( "TimeEntry" );
        documentField.setCaption( new LocalizedString( "Document", "TimeEntry" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );

        SimpleWorkflowField workflowField = new SimpleWorkflowField( "timeEntry", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
        documentField.setName( "Inviter" );
        documentField.setCaption( new LocalizedString( "Document", "Inviter" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        workflowField = new SimpleWorkflowField( "inviterLink", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );

        documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
        documentField.setName( "Participant" );
        documentField.setCaption( new LocalizedString( "Document", "Participant" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        workflowField = new SimpleWorkflowField( "employeeLink", documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );


    }

    @Override
    public List<Action> getActions() {
        // The constructor adds nothing to the inherited extraActions, so this workflow offers only
        // what the base class put there.
        return extraActions;
    }

    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    @Override
    public void initActions( final ContextData contextData, final int level )
            throws WorkflowException {

        // At level 1 the three start values are persisted so that approveReject and isStillValid
        // can read them back later with unpersist. At any other level this method does nothing.
        if( level == 1 ) {
            contextData.persistVar( "timeEntry" );
            contextData.persistVar( "employeeLink" );
            contextData.persistVar( "inviterLink" );
        }

    }

    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {

        final Application application = contextData.getApplication();
        String exceptionMessage = application.getCaption( "Workflow", "Cannot confirm invitation" );
        // Approval shares approveReject with rejection; the localized failure message is fetched
        // first so that any error inside is reported with it.
        approveReject( application, contextData, exceptionMessage, true );

    }

    /**
     * Loads the time entry and moves the participant between its lists. With approve true the
     * participant leaves Excused and Outstanding and joins Confirmed. With approve false the
     * participant leaves Users, Confirmed and Outstanding and joins Excused. If either persisted
     * value is missing, nothing changes and no error is raised. Any exception, including a failed
     * load or save, is rethrown as a WorkflowException carrying the given message.
     */
    private void approveReject( final Application application, final ContextData contextData, String exceptionMessage, boolean approve ) throws WorkflowException {
        try {
            Value timeEntryLink = ( Value )contextData.unpersist( "timeEntry" );
            if( timeEntryLink != null && timeEntryLink.documentLinkValue() != null ) {
                Document timeEntry = application.load( timeEntryLink.documentLinkValue() );
                Value participant = ( Value )contextData.unpersist( "employeeLink" );

                // All list operations below compare entries with this persisted Value. Example: a
                // participant in Outstanding who approves ends up only in Confirmed, and
                // Outstanding loses that entry.
                if( participant != null ) {

                    ValueList invited = timeEntry.collectionValue( "Users" );
                    ValueList outstanding = timeEntry.collectionValue( "Outstanding" );
                    ValueList confirmed = timeEntry.collectionValue( "Confirmed" );
                    ValueList excused = timeEntry.collectionValue( "Excused" );

                    if( approve ) {
                        excused.remove( participant );
                        outstanding.remove( participant );
                        // The contains check keeps Confirmed free of duplicates when the same
                        // answer is processed twice.
                        if( !confirmed.contains( participant ) ) {
                            confirmed.add( participant );
                        }
                    } else {
                        // Rejection also removes the participant from Users, so a later
                        // startWorkflow over Users no longer reaches them.
                        invited.remove( participant );
                        confirmed.remove( participant );
                        outstanding.remove( participant );
                        if( !excused.contains( participant ) ) {
                            excused.add( participant );
                        }
                    }

                    // One save after all list changes, so the four lists are stored together.
                    timeEntry.save( true );

                }
            }
        } catch( Exception ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        }
    }

    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {
        final Application application = contextData.getApplication();
        String exceptionMessage = application.getCaption( "Workflow", "Cannot reject invitation" );
        approveReject( application, contextData, exceptionMessage, false );
    }

    /**
     * Cancelling leaves the lists as they are, so a cancelled participant stays in Outstanding.
     */
    @Override
    public void cancelActions( final ContextData contextData ) throws WorkflowException {
    }

    /**
     * Treats an invitation as already running when the participant is in the time entry's
     * Outstanding list, the list that startWorkflow fills right after starting a workflow. Missing
     * arguments, or a time entry that cannot be loaded, give false.
     */
    @Override
    public boolean hasStarted( final Application application, final Map<String, Object> argsMap ) {

        final DocumentLink timeEntryLink = ( DocumentLink )argsMap.get( "timeEntry" );
        final DocumentLink participantLink = ( DocumentLink )argsMap.get( "employeeLink" );
        if( timeEntryLink != null && participantLink != null ) {
            try {
                final Document timeEntry = application.load( timeEntryLink );
                final ValueList outstanding = timeEntry.collectionValue( "Outstanding" );
                // The link is wrapped in a Value so it compares like the Value entries that
                // startWorkflow added to Outstanding.
                final Value participant = new Value( participantLink );
                return outstanding.contains( participant );

            } catch( final DataNotFoundException ex ) {
                return false;
            }
        }

        return false;

    }

    @Override
    protected String getRelatedDocumentFieldName() {
        return "timeEntry";
    }

    /**
     * Sends invitations for the time entry shown in the view. Workflows are started in the
     * inviter's name: the current application when the logged-in user is the inviter, otherwise an
     * EmployeeApplication for the inviter. WorkflowStarting and the workflow config for this
     * client and workflow type are taken from that application. Each startWorkflow call itself is
     * passed the original application.
     */
    public static void startWorkflow( final View view ) throws DataNotFoundException {

        Document document = view.getDocument();
        Application application = document.getApplication();
        String clientId = application.getClientId();
        Value inviterValue = document.getValue( "Inviter" );
        DocumentLink inviter = inviterValue.documentLinkValue();

        Projectile projectile = application.getComponentOfType( Projectile.class );
        Application inviterApplication = application;
        // The current user is turned into a DocumentLink so it can be compared with the inviter
        // link read from the document.
        if( !new DocumentLink( projectile.getUser() ).equals( inviter ) ) {
            inviterApplication = new EmployeeApplication( application, inviter );
        }

        WorkflowStarting workflowStarting = inviterApplication.getComponentOfType(  WorkflowStarting.class );
        WorkflowConfigRealm workflowConfigRealm = inviterApplication.getComponentOfType( WorkflowConfigRealm.class );
        WorkflowConfig workflowConfig = ( WorkflowConfig )workflowConfigRealm.find(
                clientId, WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.TimeEntryInvitation.name() );

        ValueList invited = document.collectionValue( "Users" );
        ValueList outstanding = document.collectionValue( "Outstanding" );
        ValueList confirmed = document.collectionValue( "Confirmed" );
        ValueList excused = document.collectionValue( "Excused" );
        boolean needSave = false;

        MemoryLog log = new MemoryLog( application );

        // Each user falls into the first case that matches, in this order: inviter, confirmed,
        // outstanding, excused, otherwise invited now. Example: a user found in both Confirmed and
        // Excused is logged as "already confirmed" and gets no invitation.
        for( Value value : invited ) {
            // The NoTypeDocumentLink fills the $0 slot in each log message and is also passed as
            // employeeLink when a workflow is started.
            NoTypeDocumentLink link = new NoTypeDocumentLink( value.documentLinkValue() );

            if( value.equals( inviterValue ) ) {
                log.log( LogLevel.INFO, new LocalizedString( "Workflow", "No invitation sent to inviter $0", link ) );
            } else if( confirmed.contains( value ) ) {
                log.log( LogLevel.INFO, new LocalizedString( "Workflow", "No invitation sent to $0, reason: already confirmed", link ) );
            } else if( outstanding.contains( value ) ) {
                log.log( LogLevel.INFO, new LocalizedString( "Workflow", "No invitation sent to $0, reason: already sent", link ) );
            } else if( excused.contains( value ) ){
                log.log( LogLevel.INFO, new LocalizedString( "Workflow", "No invitation sent to $0, reason: already excused", link ) );
            } else {

                // Keys match the workflow field names registered in the constructor, which
                // initActions persists at level 1.
                Map<String, Object> args = new HashMap<String, Object>();
                args.put( "timeEntry", new DocumentLink( document ) );
                args.put( "inviterLink", inviter );
                args.put( "employeeLink", link );
                workflowStarting.startWorkflow( application, workflowConfig, args, AfterWorkflowStart.NO_ACTION );
                // Adding the user to Outstanding is what hasStarted checks. It also makes a second
                // run skip this user as "already sent".
                outstanding.add( value );
                needSave = true;

                log.log( LogLevel.INFO, new LocalizedString( "Workflow", "Sent invitation to $0",link ));

            }

            // The log is handed to the view after each user, so the view receives the growing log
            // once per loop pass.
            view.showLog( log );

        }

        // The document is saved only if at least one invitation was sent. A failed save is only
        // logged, and workflows already started above stay started.
        if( needSave ) {
            try {
                document.save( true );
            } catch( Exception ex ) {
                application.log( ex );
            }
        }

    }

    /**
     * A workflow stays valid while its time entry can still be loaded. A missing link or
     * DataNotFoundException gives false. A WorkflowException from unpersist is only logged and
     * leaves the result true.
     */
    @Override
    public boolean isStillValid( final ContextData data ) {

        final Application application = data.getApplication();
        Document timeEntry = null;
        boolean ret = true;
        try {
            Value timeEntryLink = ( Value )data.unpersist( "timeEntry" );
            if( timeEntryLink != null && timeEntryLink.documentLinkValue() != null ) {
                timeEntry = application.load( timeEntryLink.documentLinkValue() );
            }
            if( timeEntry == null ) {
                ret = false;
            }
        } catch( WorkflowException e ) {
            application.log( e.getMessage() );
        } catch( DataNotFoundException e ) {
            ret = false;
        }

        return ret;
    }

    @Override
    public void reloadActionsAndFields( final Application application, WorkflowUser delegator ) {
    }
}
