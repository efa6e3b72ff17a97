/*
 * Runs an approval workflow that changes a project's activity state. The constructor builds the
 * fields shown on ballots and messages, and can add a project-history chart action. At step 1,
 * initActions persists the request variables and writes the requested target state onto the
 * project. Later, approvalActions or rejectionActions read those persisted variables back to apply
 * the change or undo the marking. Approval goes ahead only if the project still has the recorded
 * source state and ProjectUtils still allows the change; otherwise a rejection notice is sent. The
 * names "project", "sourceState" and "targetState" link the fields, the persisted variables and
 * the instance markers.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.charts.projectCharts.ProjectHistoryReport;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * Requests a project activity change and waits for a ballot to be confirmed.
 */
public class ProjectActivityConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements
		ProjectileWorkflowStandards {

	/**
	 * Builds the workflow definition once per application: ballot fields are added to
	 * workflowProperties, and the optional chart action is added to extraActions.
	 */
	public ProjectActivityConfirmation(Application application ) {
		// The Voters component and the ProjectActivityConfirmation type name are handed to the
		// base class.
		super( application.getComponentOfType( Voters.class ), application, ProjectileWorkflow.Type.ProjectActivityConfirmation.name() );
		
		// Show project history chart?
		DocumentTemplate workflowVoting = application.getTemplate( "WorkflowConfig", "WorkflowVoting" );
		// The chart action is offered only when the WorkflowVoting config template has a
		// ShowProjectHistoryChart value.
		if( workflowVoting.hasValue( "ShowProjectHistoryChart" )){
			// The action name "PerformProjectHistory" must match the name checked in performChart,
			// or the chart is never produced.
			Action action = new Action( "PerformProjectHistory", new LocalizedString( "Chart", "ProjectHistory" ) , null, true, true, true, null, null, null, null, null, null, (byte) 5 );
			extraActions.add( action );
		}

		// A ComponentApplication for the same client id supplies the ProjectWorkflowConfig. That
		// config controls whether the top project and the comment field are added.
		ComponentApplication componentApp = new ComponentApplication( application.getClientId() );
		ProjectWorkflowConfig projectWorkflowConfig = componentApp.getComponentOfType( ProjectWorkflowConfig.class );

		// We need some access to the config files
		DocumentTemplate projectModule = application.getTemplate("Default", "Project");
		// The related-project field is copied from the Receipt template, while the state fields
		// below come from the Project and ProjectIdea templates.
		DocumentTemplate workflowModule = application.getTemplate("Default", "Receipt");
		SimpleDocumentField documentField;
		SimpleWorkflowField workflowField;

		// related project
		documentField = new SimpleDocumentField( workflowModule.getField( "Project" ));
		// Every field copy here gets Enabled set to false, so the workflow displays these values
		// without offering them for editing.
		documentField.getPropertiesMap().put("Enabled", new Value(false));
		// The key "project" must equal the name persisted in initActions, unpersisted in approval,
		// rejection and marker code, and returned by getRelatedDocumentFieldName.
		workflowField = new SimpleWorkflowField("project", documentField );
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField(workflowField);

		// top project
		if (projectWorkflowConfig.getShowTopProject()) {
			documentField = new SimpleDocumentField( projectModule.getField( "TopProject" ));
			documentField.getPropertiesMap().put("Enabled", new Value(false));
			documentField.getPropertiesMap().put("Visible", new Value(true));
			documentField.getPropertiesMap().put("Caption", new Value("TopProject"));
			workflowField = new SimpleWorkflowField("top project", documentField );
			workflowField.setShowInBallotView(true);
			workflowField.setShowInShortMessage(true);
			workflowField.setShowInLongMessage(true);
			workflowProperties.addField(workflowField);
		}

		// The document state
		documentField = new SimpleDocumentField( projectModule.getField( "Active" ));
		documentField.setCaption(Loc.name( "Active state old" ));
		documentField.getPropertiesMap().put( "Enabled", new Value(false) );
		documentField.setCaptionsCategory( "Value.Active" );
		// "sourceState" holds the Active value at the time of the request; approvalActions
		// compares the project's current Active value against it.
		workflowField = new SimpleWorkflowField("sourceState", documentField );
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField( workflowField );
		// The new state
		documentField = new SimpleDocumentField( application.getTemplate("Default", "ProjectIdea").getField( "Active2" ));
		documentField.getPropertiesMap().put( "Enabled", new Value(false) );
		documentField.getPropertiesMap().put( "Visible", new Value("1") );
		documentField.setCaption(Loc.name( "Active state new" ));
		documentField.setCaptionsCategory( "Value.Active" );
		workflowField = new SimpleWorkflowField("targetState", documentField );
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField( workflowField );

		// Comment field
		String commentField = projectWorkflowConfig.getCommentField();
		// The comment field is added only when the config names a field and the Project template
		// actually has it. It appears in long messages only.
		if( commentField != null && projectModule.hasValue( commentField  )) {
			documentField = new SimpleDocumentField( projectModule.getField( commentField ));
			documentField.getPropertiesMap().put( "Enabled", new Value(false) );
			workflowField = new SimpleWorkflowField("DocumentComment", documentField );
			workflowField.setShowInBallotView(false);
			workflowField.setShowInShortMessage(false);
			workflowField.setShowInLongMessage(true);
			workflowProperties.addField( workflowField );
		}
		
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#getActions()
	 */
	@Override
	public List<Action> getActions() {
		// Returns the actions collected in the constructor, which include the history-chart action
		// when it was configured.
		return extraActions;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#getWorkflowProperties()
	 */
	@Override
	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#initActions(com.cyteto.v20.workflow.ContextData, int)
	 */
	@Override
	public void initActions(ContextData contextData, int step) throws WorkflowException {
		// All work is done at step 1; calls for any other step change nothing.
		if( step == 1 ) {
			ProjectWorkflowConfig projectWorkflowConfig = contextData.getApplication().getComponentOfType( ProjectWorkflowConfig.class );	
			contextData.persistVar("project"); // The variable names we get must be the same as the parameter names in the workflow xml
			if (projectWorkflowConfig.getShowTopProject()) {
				contextData.persistVar("top project"); 
			}
			contextData.persistVar("sourceState");
			contextData.persistVar("targetState");
			// Optional variables are persisted only when the starter supplied them. Later code
			// treats a missing ChangeSubs or ChangeParents as true and a missing StateOnRejection
			// as "do not reset".
			if( contextData.getTransientVars().get("ChangeSubs") != null ){
				contextData.persistVar("ChangeSubs");
			}
			if( contextData.getTransientVars().get("ChangeParents") != null ){
				contextData.persistVar("ChangeParents"); // If this does not exist, it will be handled like true at approvalActions() time                  
			}
			if( contextData.getTransientVars().get("StateOnRejection") != null ){
				contextData.persistVar("StateOnRejection");
			}
			if(contextData.getTransientVars().get("DocumentComment") != null ){
				contextData.persistVar("DocumentComment");
			}
			
			// Mark the project as subject of change
			DocumentTemplate project = contextData.getApplication().getTemplate("Project");
			// The project is marked only when the Project template has a TargetActiveState field;
			// rejectionActions and approvalActions clear the same field later.
			if( project != null && project.hasValue("TargetActiveState") ) {
				DocumentLink link = (DocumentLink) contextData.getTransientVars().get("project");
				try {
					// Access control is turned off on the link so that loading and saving the
					// project do not depend on the rights of the user who starts the workflow.
					link.setAccessControl(false);
					Document document = contextData.getApplication().getDocument( link );
					document.setValue("TargetActiveState", (String) contextData.getTransientVars().get("targetState"));
					document.save(true, false);
				} catch( DataNotFoundException ex ) {
					// A project that cannot be loaded aborts initialisation with a
					// WorkflowException; datastore and application errors are wrapped the same way
					// below.
					throw new WorkflowException("Cannot load project '"+link+"'", ex );
				} catch( AccessException ex ) {
					// Won't happen
				} catch( DatastoreException ex ) {
					throw new WorkflowException("Error setting target state in '"+link+"'", ex );
				} catch( ApplicationException ex ) {
					throw new WorkflowException("Error setting target state in '"+link+"'", ex );
				}
			}				
		}
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#approvalActions(com.cyteto.v20.workflow.ContextData)
	 */
	@Override
	public void approvalActions(ContextData contextData) throws WorkflowException {
		Application application = contextData.getApplication();
		// This localized message wraps any exception raised during approval, so callers always see
		// one WorkflowException type.
		String errorMessage = application.getCaption( "Workflow", "Cannot approve project activity state change" );
		try {
			Value projectLink = contextData.unpersist( "project" );
			Value sourceState = contextData.unpersist( "sourceState" );
			String targetStateString = contextData.unpersist( "targetState" ).stringValue();
			ProjectActivity targetState = ProjectActivity.forName( targetStateString );
			// Without a usable project link, approval does nothing and raises no error.
			if(( projectLink != null ) && ( projectLink.documentLinkValue() != null ) ) {
				DocumentLink link = projectLink.documentLinkValue();
				link.setAccessControl( false );
				Document projectDoc = application.getDocument( link );
				Value oldState = projectDoc.getValue( "Active" );
				// Guards against the project having changed since the request: if the current
				// Active value no longer matches the recorded sourceState, the change is dropped
				// and the voters are told why.
				if( !oldState.compareTo( (byte) 0, sourceState )) {
					String msg = "Project activity change requested cannot be performed. Original activity $0 has been altered to $1 since workflow has been started";
					// $0 is filled with the caption of the recorded source state and $1 with the
					// caption of the current state, both looked up in the Value.Active category.
					msg = new LocalizedString( "Workflow", msg, application.getCaption( "Value.Active", sourceState.stringValue() ), application.getCaption( "Value.Active", oldState.stringValue() )).toString( application );
					nofifyOnRejection( contextData, msg );
				} else {
					// A second guard: ProjectUtils decides whether the project data still allows
					// the move to the target state, and a negative reply again leads to a
					// rejection notice instead of a change.
					ProjectStateChangeReply reply = ProjectUtils.canChangeProjectState( projectDoc, targetStateString );
					if( !reply.ok ) {
                            String msg    = "Project activity change requested cannot be performed. The project data has been changed since workflow has been started. Please rerequest the project activity change to $0 again.";
                            msg = new LocalizedString( "Workflow", msg, application.getCaption( "Value.Active", targetStateString) ).toString( application );
                            nofifyOnRejection( contextData, msg );
					}
					else {
						// The TargetActiveState marker written in initActions is cleared before
						// the state change is carried out.
						if(projectDoc.hasValue("TargetActiveState")){
							projectDoc.setValue("TargetActiveState", "") ;
						}
						Value changeSubs     = contextData.unpersist("ChangeSubs");
						Value changeParents  = contextData.unpersist("ChangeParents");

						// For example, if ChangeSubs was persisted as false, then changeSub is
						// false; if it was never persisted, changeSub is true.
						boolean changeSub        = changeSubs == null ? true : changeSubs.booleanValue();
						boolean changeParent     = changeParents == null ? true : changeParents.booleanValue();
						Value comment                          = contextData.unpersist("comments");

						// The new state is passed both as a ProjectActivity and as its string
						// form, together with the subproject and parent flags and the workflow's
						// "comments" value.
						ProjectUtils.changeState( projectDoc, targetState, targetStateString, changeSub, changeParent, comment );
					}
				}
			}
		} catch( Exception ex ) {
			throw new WorkflowException( errorMessage, ex );
		}
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#rejectionActions(com.cyteto.v20.workflow.ContextData)
	 */
	@Override
	public void rejectionActions(ContextData contextData) throws WorkflowException {
		Application application = contextData.getApplication();
		DocumentTemplate project = contextData.getApplication().getTemplate("Project");
		Value stateOnRejection = contextData.unpersist("StateOnRejection");
		// Rejection does work only if there is a marker field to clear or a StateOnRejection to
		// restore; otherwise it does nothing.
		if(( project != null && project.hasValue("TargetActiveState") ) || stateOnRejection != null) {
			String errorMessage = application.getCaption( "Workflow", "Cannot reject project activity change" );
			try {
				Value projectLink = contextData.unpersist( "project" );
				if(( projectLink != null ) && ( projectLink.documentLinkValue() != null ) ) {
					DocumentLink link = projectLink.documentLinkValue();
					link.setAccessControl( false );
					Document projectDoc = application.getDocument( link );
					// The TargetActiveState marker is cleared and saved on its own, independently
					// of the state reset below.
					if(projectDoc.hasValue("TargetActiveState")){
						projectDoc.setValue("TargetActiveState", "");
						projectDoc.save(true);
					}
					// The project's Active value is reset only when it differs from
					// StateOnRejection, which avoids an unneeded save. For example, if Active is
					// already equal to StateOnRejection, nothing further is written.
					if( stateOnRejection != null && !projectDoc.getValue( "Active" ).equals( stateOnRejection )){
						projectDoc.setValue("Active", stateOnRejection);
						projectDoc.save(true);
					}
				}
			} catch( Exception ex ){
				throw new WorkflowException( errorMessage, ex );
			}    
		}
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#cancelActions(com.cyteto.v20.workflow.ContextData)
	 */
	@Override
	public void cancelActions(ContextData contextData) throws WorkflowException {
		// No action
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#getRelatedDocumentFieldName()
	 */
	@Override
	protected String getRelatedDocumentFieldName() {
		return "project";
	}

	/**
	 * Notifies people using configured mechanisms in the case of rejection during approval
	 * @param contextData
	 * @param reason
	 *
	 * @throws WorkflowException
	 */
	private void nofifyOnRejection(ContextData contextData, String reason) throws WorkflowException {
		// Used on the approval path when a guard fails. It notifies the configured recipients,
		// optionally writes a log entry, and then suppresses the standard rejection notifications.
		WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
		try {
			// Notification failures are only logged, so a failed mail cannot turn the guarded
			// approval into an exception.
			BallotsAndMail.sendApprovalRejectionNotifications(contextData, workflowConfig.getNotificationsOnApproval(), reason );
		} catch( Exception ignore ) {
			BsmLogger.logger.error( "Error while notifying", ignore );
		}

		// log?
		if( workflowConfig.getLogOnApproval() ) {
			try {
				BallotsAndMail.workflowLogEntry("error", "", reason, contextData ); // may throw Exceptions
			} catch( Exception ignore ) {
				BsmLogger.logger.error( "Error while notifying", ignore );
			}
		}

		// prevent default rejection notification
		contextData.setStandardApprovalRejectionNotifications(false);
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#createInstanceMarker(com.cyteto.v20.workflow.ContextData)
	 */
	@Override
	public String createInstanceMarker(ContextData contextData) {
		// Builds the marker from persisted variables. It returns null when there is no project
		// link or when any step throws, and an error is reported through BSM.fatal in the latter
		// case.
		try {
			Value projectLink = contextData.unpersist( "project" );
			Value sourceState = contextData.unpersist( "sourceState" );
			Value targetState = contextData.unpersist( "targetState" );
			if( J.isNull( projectLink )) {
				return null;
			}
			return createInstanceMarker(contextData.getApplication(), projectLink.documentLinkValue(), sourceState, targetState == null ? null : targetState.stringValue());
		}
		catch (Exception ex) {
			BSM.fatal(ex, "Error creating instance marker for workflow instance");
		}
		return null;
	}

	@Override
	public String createInstanceMarker(Application application, Map<String, Object> argsMap) {
		// This variant reads the same keys from the raw start arguments, where targetState is
		// still a plain String and project a DocumentLink.
		DocumentLink projectLink = (DocumentLink)argsMap.get("project");
		Value sourceState = (Value)argsMap.get("sourceState");
		String targetState = (String)argsMap.get("targetState");
		return createInstanceMarker(application, projectLink, sourceState, targetState);
	}

	private String createInstanceMarker(Application application, DocumentLink projectLink, Value sourceState, String targetState) {
		// Both public variants return null without a project link, so no marker is produced for an
		// unlinked instance.
		if( projectLink == null ) {
			return null;
		}

		String hrIdReceipt = null;
		try {
			// The marker starts with the first key of the linked project; if the lookup fails, the
			// error is logged and the variable stays null.
			hrIdReceipt = Links.getFirstKey(application, projectLink);
		}
		catch( DataNotFoundException ex ) {
			// must not happen
			application.log(ex);
		}
		// For a project key "ABC", the marker is "ABC-", then the source value's string form, "-",
		// then the target string. If the key lookup failed, the marker starts with "null-".
		return hrIdReceipt + "-" + sourceState + "-" + targetState;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#reloadActionsAndFields(com.cyteto.v20.application.Application, com.cyteto.v20.workflow.WorkflowUser)
	 */
	@Override
	public void reloadActionsAndFields(Application application, WorkflowUser wfUser) {
		// Do nothing
	}

	@Override
	public ChartResult performChart(Action action, Ballot ballot, ContextData contextData) {
		// Returns null unless the action is the history chart and the chart is built without
		// error; any exception is logged and null is returned.
		ChartResult cr = null;
		Application application = contextData.getApplication();

		if (action.getName().equals("PerformProjectHistory")) {
			try {
				// The related document is the one named by getRelatedDocumentFieldName, which here
				// is the "project" field.
				DocumentLink documentLink = contextData.getWorkflowClass().getRelatedDocument(contextData);
				Document project = application.load(documentLink);

				// Date of last change
				Value startTime = project.getValue("LastActivityChangeProjectchange");

				// Date of reference
				Value endTime = contextData.unpersist("initiation_date");

				// A new ProjectChart document is used only to carry chart parameters. It covers
				// the span from the project's last activity change to the workflow's initiation
				// date.
				Document report = application.create("ProjectChart");
				report.setValue("ChartAction", "ProjectHistory");
				report.collectionValue("Inputdata").add(documentLink);
				report.addValue("StartTime",startTime);
				report.setValue("End",endTime);
				report.addValue("EndTime",endTime);

				ProjectHistoryReport ir = new ProjectHistoryReport(application);
				cr = ir.doChart(new DocumentBasedChartParameters(report), true);

			} catch (Exception ex) {
				application.log(ex);
			}
		}

		return cr;
	}
	
}
