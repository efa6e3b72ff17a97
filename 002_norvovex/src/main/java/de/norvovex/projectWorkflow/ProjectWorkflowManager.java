/*
 * Decides whether a project may move from one "Active" status value to another, and reacts when it
 * does, using the transitions and meta-state groups held by ProjectWorkflowConfig. isApplicable
 * matches a transition's source and target states, or meta-state groups, against the old and new
 * status, then evaluates the transition's condition through the ConditionManager. findTransitions
 * and allowStateChangeSingle both scan the configured transitions with it. allowStateChange checks
 * the project, then its whole subproject tree, then optionally every ancestor, stopping at the
 * first denial. confirmTransition builds a localized status message, notifies workflow groups and
 * may write an event-log entry. Static helpers compare fields with their Compare* counterparts.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.base.SimpleExecutionContext;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.workflow.util.Voters;
import de.norvovex.workflow.workflows.ProjectActivityConfirmation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Checks and confirms project state transitions for the Projectile
 * workflow. Overwrite the following methods in order to change default
 * Projectile behavior:
 *
 * <ul>
 * <li>isApplicable(): Use this to create custom transitions, to e.g. restrict
 * transitions to a certain user group or check specific transition
 * requirements</li>
 * <li>confirmTransition(): called when a project transitions. You can use this
 * to create custom notifications</li> <li>allowStateChange: called before a
 * project jumps to a new state. You can deny the change through the returned
 * reply</li> </ul>
 *
 */
public class ProjectWorkflowManager implements ApplicationComponent
{

	/**
	 * Localized warning naming the two ways isProjectWorkflow recognises a project-transition
	 * workflow: by the name, or by the alternative class name.
	 */
	public static final LocalizedString WARNING_NO_PROJECT_WORKFLOW =
		new LocalizedString (
			"ProjectWorkflow",
			"Workflows for project transitions must either be named \"ProjectActivityConfirmation\" " +
					"or have an alternative class defined as \"de.norvovex.workflow.workflows.ProjectActivityConfirmation\""
		);


	private Application application;

	/**
	 * Supplies the transition list, the four meta-state groups and the ShowTopProject flag read
	 * throughout this class.
	 */
	private ProjectWorkflowConfig config;

	/**
	 * Resolves conditions by client id plus condition name or key; a null lookup result is treated
	 * as "no condition" by the callers here.
	 */
	private ConditionManager conditionManager;


	public ProjectWorkflowManager(
		Application application,
		ProjectWorkflowConfig config,
		final PMEntityRealm entityRealm,
		ConditionManager conditionManager
	)
	{
		this.application = application;
		this.config = config;
		this.conditionManager = conditionManager;
	}


	/**
	 * Compares the stored copy of the project with the edited document and, on entry into the
	 * active meta state, fires a JobActivatedEvent through the timed action manager.
	 */
	public void stateChanged( Document project )
	{
		// Only a document with a nonzero state is reloaded into this copy; for state 0 the
		// comparison runs against the copy as constructed.
		Document oldProject = new Document( project, true, false );
		if ( project.getState() != 0 )
		{
			oldProject.setNotifyOn( false );
			try
			{
				oldProject.reload();
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
				// If the stored version cannot be loaded, nothing is compared and no event is
				// fired.
				return;
			}
		}

		// Activities are compared by the ProjectActivity instances that forName returns for the
		// two "Active" strings.
		ProjectActivity oldActivity = ProjectActivity.forName( oldProject.stringValue( "Active" ) );
		ProjectActivity newActivity = ProjectActivity.forName( project.stringValue( "Active" ) );

		if ( newActivity != oldActivity )
		{
			if ( oldActivity != ProjectActivity.BEING_PLANNED
				&& newActivity == ProjectActivity.BEING_PLANNED )
			{
			}
			if ( oldActivity != ProjectActivity.RESOURCE_CLEARANCE
				&& newActivity == ProjectActivity.RESOURCE_CLEARANCE )
			{
			}
			// Fires only on the step into the active meta state, not while a project stays active
			// and not on leaving it.
			if ( (
				!isActive( oldProject )
				&& isActive( project )
			) )
			{
				// Activate associated actions
				Server.getServer().getTimedActionManager().performEvent( project, new JobActivatedEvent() );

				if ( project.hasValue( "ResourceClearance" )
					&& !project.booleanValue( "ResourceClearance" ) )
				{

				}
			}

		}
	}


	private boolean isActive( Document projectDocument )
	{
		// Looks up the raw "Active" string in the configured active-state group.
		return isMetaState( ProjectMetaStatus.ACTIVE, projectDocument.stringValue( "Active" ) );
	}


	/**
	 * Checks, if the given old state exists in the given meta state group or
	 * not.
	 */
	public boolean isMetaState( ProjectMetaStatus metaStatus, String status )
	{
		// The string is wrapped in a Value because the configured groups are compared as Value
		// objects; an unknown meta status gives an empty set, so the result is false.
		return getStates( metaStatus ).contains( new Value( status ) );
	}


	/**
	 * Returns a collection of Value objects for a given meta state.
	 */
	public Collection getStates( ProjectMetaStatus metaStatus )
	{
		// Returns the configured collection itself; any meta status other than the four listed
		// yields the immutable empty set.
		if ( metaStatus == ProjectMetaStatus.PASSIVE )
			return config.getPassiveStates();
		else if ( metaStatus == ProjectMetaStatus.DESIGN )
			return config.getDesignStates();
		else if ( metaStatus == ProjectMetaStatus.ACTIVE )
			return config.getActiveStates();
		else if ( metaStatus == ProjectMetaStatus.CLOSED )
			return config.getClosedStates();
		else
			return Collections.EMPTY_SET;
	}


	/**
	 * In real implementations, this should return false, when the transition
	 * should not be valid (e.g. because the user does not have sufficient
	 * rights or a certain condition is not met). The default behavior is to
	 * check, if the old and new project states match and the transition
	 * condition is met.
	 *
	 * @param oldState		String describing the old project state, e.g.
	 *						"Ready"
	 *
	 * @param newState		String describing the new project state, e.g.
	 *						"ExecutedOrder"
	 *
	 * @param projectDocument the project document (you can check custom
	 * conditions based on this)
	 */
	public boolean isApplicable( ProjectTransition transition, String oldState,
		String newState, Document projectDocument )
	{

		//	Old and new state must match...

		boolean sourceMetaMatch = false;
		// An empty source meta-state list and an empty source-state list together mean "any old
		// state".
		boolean sourceMetaEmpty = true;
		Collection sourceMetaStates = transition.getSourceMetaStates();
		if ( sourceMetaStates.size() > 0 )
		{
			sourceMetaEmpty = false;
			Iterator i = sourceMetaStates.iterator();
			while ( i.hasNext() )
			{
				Value value = (Value) i.next();
				try
				{
					// Each entry is parsed to a meta status; an unparseable name is logged and
					// skipped, but the list still counts as non-empty, so a transition whose only
					// source entries are invalid never matches.
					ProjectMetaStatus metaStatus = ProjectMetaStatus.forName( value.stringValue() );
					if ( getStates( metaStatus ).contains( new Value( oldState ) ) )
					{
						sourceMetaMatch = true;
						break;
					}
				}
				catch ( ClassNotFoundException ex )
				{
					BsmLogger.logger.error( "Invalid project meta state found: '" + value + "'", ex );
				}
			}
		}
		boolean sourceEmpty = true;
		boolean sourceMatch = false;
		Collection sourceStates = transition.getSourceStates();
		if ( sourceStates.size() > 0 )
		{
			sourceEmpty = false;
			if ( sourceStates.contains( new Value( oldState ) ) )
				sourceMatch = true;
		}
		// Fails only when at least one source list is configured and neither list contains the old
		// state. Example: source meta [ACTIVE], no explicit states, oldState not among the active
		// states gives both matches false, sourceMetaEmpty false, so the result is false.
		if ( !sourceMetaMatch
			&& !sourceMatch
			&& (
			!sourceMetaEmpty
			|| !sourceEmpty
		)
			)
		{
			return false;
		}

		// The target side repeats the same rules against newState: empty lists accept any new
		// state, and invalid meta names are logged and skipped.
		boolean targetMetaMatch = false;
		boolean targetMetaEmpty = true;
		Collection targetMetaStates = transition.getTargetMetaStates();
		if ( targetMetaStates.size() > 0 )
		{
			targetMetaEmpty = false;
			Iterator i = targetMetaStates.iterator();
			while ( i.hasNext() )
			{
				Value value = (Value) i.next();
				try
				{
					ProjectMetaStatus metaStatus = ProjectMetaStatus.forName( value.stringValue() );
					if ( getStates( metaStatus ).contains( new Value( newState ) ) )
					{
						targetMetaMatch = true;
						break;
					}
				}
				catch ( ClassNotFoundException ex )
				{
					BsmLogger.logger.error( "Invalid project meta state found: '" + value + "'", ex );
				}
			}
		}
		boolean targetEmpty = true;
		boolean targetMatch = false;
		Collection targetStates = transition.getTargetStates();
		if ( targetStates.size() > 0 )
		{
			targetEmpty = false;
			if ( targetStates.contains( new Value( newState ) ) )
				targetMatch = true;
		}
		if ( !targetMetaMatch
			&& !targetMatch
			&& (
			!targetMetaEmpty
			|| !targetEmpty
		)
			)
		{
			return false;
		}

		try
		{
			ConditionConfig conditionConfig = transition.getTransitionCondition();

			// With matching states and no condition configured, the transition applies.
			if ( conditionConfig == null )
			{
				//	No condition configured.
				return true;
			}

			Condition condition =
				conditionManager.get(
					application.getClientId(),
					conditionConfig.getName()
				);

			if ( condition == null )
			{
				//	condition does no longer exist
				return true;
			}
			else
			{
				//	return condition check result

				ConditionContext context = new SimpleContext( application, projectDocument, null );
				// For a post-check transition the condition is not evaluated here at all, so it
				// applies on states alone; otherwise only a True result applies.
				if (
					transition.getPostCheck()
						|| condition.evaluate(
						context,
						ShowMessage.If.NotTrue
						).getResult() == ConditionResult.Type.True
					)
				{
					return true;
				}
				else
				{
					return false;
				}
			}

		}
		catch ( DataNotFoundException ex )
		{
			// A missing condition record is logged and the transition falls through to the final
			// return, counting as applicable.
			application.log( ex );
		}

		return true;
	}


	/**
	 * Returns true if one of the transition rights conditions is true for this
	 * transition.
	 */
	public boolean groupApplicable( ProjectTransition transition, Document projectDocument,
		Application application )
	{
		boolean applicable = true;

		Collection conds = transition.getTransitionRightsConditions();
		if ( conds != null
			&& conds.size() > 0 )
		{
			// Every listed condition is evaluated, since the loop does not stop at the first True;
			// null entries and conditions that cannot be found count as not met.
			applicable = false;

			Iterator iterator = conds.iterator();
			while ( iterator.hasNext() )
			{
				Value cv = (Value) iterator.next();

				if ( cv != null )
				{
					DocumentLink cvl = cv.documentLinkValue();
					// The condition is looked up by the first key of the linked record.
					String key = cvl.getKey( 0 );
					Condition condition =
						conditionManager.get(
							application.getClientId(),
							key
						);
					if ( condition != null )
					{
						ConditionContext context = new SimpleContext( application, projectDocument, null );
						if ( condition.evaluate( context, ShowMessage.If.NotTrue ).getResult()
							== ConditionResult.Type.True )
						{
							applicable = true;
						}
					}
				}
			}

			if ( !applicable )
			{
				return false;
			}

		}

		return applicable;
	}


	/**
	 * Finds all applicable transitions for the given pair of states.
	 */
	public Collection findTransitions( String oldState, String newState,
		Document projectDocument )
	{
		// Keeps the configured order and may hold several transitions; it is empty when none
		// match.
		List<ProjectTransition> result = new ArrayList<ProjectTransition>();
		Iterator i = config.getTransitions().iterator();
		while ( i.hasNext() )
		{
			ProjectTransition transition = (ProjectTransition) i.next();
			if ( isApplicable( transition, oldState, newState, projectDocument ) )
			{
				result.add( transition );
			}
		}
		return result;
	}


	/**
	 * Called, when a project is transitioning from one state to another.
	 */
	public void confirmTransition( ProjectTransition transition,
		Document projectDocument, String oldState,
		String newState, boolean sendNotification )
	{

		// Create message for notifications
		String projectName = projectDocument.getDisplayName( false );
		// Status values are shown by their captions for the "Active" field, not their raw keys.
		String oldStatusName = application.getCaption( "Value.Active", oldState );
		String newStatusName = application.getCaption( "Value.Active", newState );
		String message = null;
		message =
			(
				new LocalizedString(
					"ProjectWorkflow",
					"Status for project $0 has changed from $1 to $2",
					projectName,
					oldStatusName,
					newStatusName
				)
			).toString( application );

		// With ShowTopProject set, the message names the top project as well, unless the project
		// is its own top project.
		if ( config.getShowTopProject() )
		{
			String projectKey = projectDocument.stringValue( "Project" );
			if ( !projectDocument.getValue( "TopProject" ).isNull() )
			{
				DocumentLink topLink =
					projectDocument.documentLinkValue( "TopProject" );
				String topProjectKey = null;
				try
				{
					topProjectKey =
						Links.getFirstKey( application, topLink );
				}
				catch ( DataNotFoundException ex )
				{
					application.log( ex );
				}
				// If the top-project key could not be resolved it stays null, the comparison is
				// unequal, and the longer message is still used.
				if ( !projectKey.equals( topProjectKey ) )
				{
					String topProjectName = application.getCaption( topLink, false );
					message =
						(
							new LocalizedString(
								"ProjectWorkflow",
								"Status for project $0 $1 has changed from $2 to $3",
								topProjectName,
								projectName,
								oldStatusName,
								newStatusName
							)
						).toString( application );
				}
			}
		}

		// The project is passed as context item so the notification can refer to it.
		SimpleExecutionContext executionContext =
			new SimpleExecutionContext();
		executionContext.setContextItem( projectDocument );

		Voters voterResolver =
			application.getComponentOfType( Voters.class );

		// Collect notification recipients
		List<WorkflowGroup> notifications =
			new ArrayList<WorkflowGroup>();
		WorkflowConfigRealm workflowConfigRealm =
			application.getComponentOfType( WorkflowConfigRealm.class );
		// Each notification link is resolved to a workflow group; unresolvable links are logged,
		// and keys with no group are skipped.
		Iterator i = transition.getNotifications().iterator();
		while ( i.hasNext() )
		{
			Value value = (Value) i.next();
			try
			{
				String key = Links.getFirstKey( application, value.documentLinkValue() );
				WorkflowGroup group =
					(WorkflowGroup) workflowConfigRealm.find(
						application.getClientId(),
						WorkflowConfigRealmType.WORKFLOW_GROUP,
						key
					);
				if ( group != null )
				{
					notifications.add( group );
				}
			}
			catch ( DataNotFoundException ex )
			{
				application.log( ex );
			}
		}

		// Groups are resolved even when notification is off; a failure while sending is logged and
		// does not stop the event-log step.
		if ( sendNotification )
		{
			try
			{
				BallotsAndMail.sendNotifications(
					application,
					notifications,
					message,
					null,
					null,
					voterResolver,
					application.getUser(),
					executionContext,
					null );
			}
			catch ( Exception ex )
			{
				BsmLogger.logger.error( "Cannot notify on project state change", ex );
			}
		}

		// The entry uses the new state as type, the transition caption as name and "old -> new"
		// captions as description, and carries the project link in the extra "Project" field and
		// the project's access rights.
		if ( transition.getLogTransition() )
		{
			//	Additionally also write an event log entry
			EventLog eventLog = application.getComponentOfType( EventLog.class );
			User user = application.getUser();

			String type = newState;
			String name = application.getCaption( "Document", "ProjectTransition" );
			String description = oldStatusName + " -> " + newStatusName;
			String description2 = null;
			String description3 = null;
			Map<String, Value> extraFieldValues = new HashMap<String, Value>();
			extraFieldValues.put( "Project", new Value( projectDocument.createDocumentLink() ) );

			eventLog.log(
				user,
				user.getDescription(),
				type,
				name,
				description,
				description2,
				description3,
				new DocumentLink( projectDocument ),
				projectDocument.getAccessRights(),
				extraFieldValues
			);
		}
	}


	/**
	 * Called, when a project is transitioning from one state to another.
	 * Confirms every applicable transition.
	 *
	 * @param projectDocument the document that is transitioning
	 *
	 * @param oldState the old state
	 *
	 * @param newState the last requested new state
	 *
	 * @param sendNotification false, if notifcation should not be sent
	 *
	 */
	public void confirmTransition( Document projectDocument,
		String oldState, String newState,
		boolean sendNotification )
	{
		// Each matching transition is confirmed separately, so two matching transitions each send
		// their own notifications and log entries.
		Iterator i = findTransitions( oldState, newState, projectDocument ).iterator();
		while ( i.hasNext() )
		{
			ProjectTransition transition = (ProjectTransition) i.next();
			confirmTransition( transition, projectDocument, oldState, newState, sendNotification );
		}
	}


	/**
	 * Allows the workflow manager to validate new state.
	 *
	 * @param projectDocument the document that is transitioning
	 *
	 * @param oldState the old state
	 *
	 * @param newState the requested new state
	 *
	 */
	public ProjectStateChangeReply allowStateChange( Document projectDocument,
		String oldState, String newState, boolean recursivelyUp )
	{
		// Order of checks: the project itself, then its full subproject tree, then, if requested,
		// each ancestor; the first reply that is not ok is returned.
		ProjectStateChangeReply reply =
			allowStateChangeSingle( projectDocument, oldState, newState );
		if ( !reply.ok )
		{
			//	transition not allowed
			return reply;
		}
		// Subprojects are checked with the same old and new state as the project, not with their
		// own current states.
		reply =
			allowStateChangeSubs( projectDocument, oldState, newState );
		if ( !reply.ok )
		{
			//	transition not allowed
			return reply;
		}

		// Each ancestor is checked on its own, without its subprojects, walking up until getParent
		// returns null.
		if ( recursivelyUp )
		{
			try
			{
				// recursively check parent projects
				Document parentProject = getParent( projectDocument );
				while ( parentProject != null )
				{
					reply =
						allowStateChangeSingle( parentProject, oldState, newState );
					if ( !reply.ok )
						return reply;
					parentProject =
						getParent( parentProject );
				}
			}
			catch ( DataNotFoundException ex )
			{
				// A parent that cannot be loaded or accessed is logged and ends the walk; the last
				// ok reply is returned, so the change is allowed.
				application.log( ex, "Cannot load parent project" );
			}
			catch ( AccessException ex )
			{
				application.log( ex, "Cannot load parent project" );
			}
		}
		return reply;
	}

	// recursively check subprojects

	private ProjectStateChangeReply allowStateChangeSubs( Document projectDocument,
		String oldState, String newState )
	{
		// Depth-first: each subproject is checked, then its own subtree, before its next sibling.
		// With no subprojects, the newly constructed reply is returned unchanged.
		ProjectStateChangeReply reply = new ProjectStateChangeReply();
		Iterator<Document> i =
			getSubProjects( projectDocument ).iterator();
		while ( i.hasNext() )
		{
			Document subProject = i.next();
			reply =
				allowStateChangeSingle( subProject, oldState, newState );
			if ( !reply.ok )
				return reply;
			reply =
				allowStateChangeSubs( subProject, oldState, newState );
			if ( !reply.ok )
				return reply;
		}
		return reply;
	}

	// test if a single project can transit

	public ProjectStateChangeReply allowStateChangeSingle( Document projectDocument,
		String oldState, String newState )
	{
		// Every applicable transition is examined in configured order; the first one that denies
		// returns at once, otherwise the untouched reply is returned.
		ProjectStateChangeReply reply = new ProjectStateChangeReply();

		Iterator i = config.getTransitions().iterator();
		while ( i.hasNext() )
		{
			ProjectTransition transition = (ProjectTransition) i.next();
			if ( isApplicable( transition, oldState, newState, projectDocument ) )
			{
				// An explicitly disallowed transition denies with its configured reason, or with a
				// generic "not allowed" phrase built from its caption when the reason is empty.
				if ( !transition.getTransitionAllowed() )
				{
					reply.ok = false;
					reply.message =
						new LocalizedString( "ProjectWorkflow", transition.getDenyReason() );
					if ( J.isEmpty( reply.message.getMessage() ) )
					{
						reply.message =
							Phrase.notAllowed( transition.getCaption( true ) );
					}

					return reply;
				}
				else
				{
					try
					{
						ConditionConfig conditionConfig =
							transition.getTransitionCondition();
						// A transition without a condition, or whose condition cannot be found,
						// passes, and the scan moves on to the next transition.
						if ( conditionConfig == null )
						{
							// assume it's okay..
							continue;
						}

						Condition condition =
							conditionManager.get(
								application.getClientId(),
								conditionConfig.getName()
							);
						if ( condition == null )
						{
							//	assume that it's okay...
							continue;
						}

						ConditionContext context =
							new SimpleContext( application, projectDocument, null );
						// Unlike isApplicable, this also evaluates the condition of post-check
						// transitions, so they can deny here.
						EvaluationResult result = condition.evaluate( context, ShowMessage.If.NotTrue );
						if ( result.getResult() == ConditionResult.Type.True )
						{
							continue;
						}
						else
						{
							// On a failed condition the reply names this project as the invalid
							// one and asks for the log to be shown in the project view.
							reply.ok = false;
							reply.showLogInProjectView = true;
							reply.invalidProject = projectDocument;

							LocalizeableObject description = result.getDescription();
							reply.log(
								Log.ERROR,
								new LocalizedString(
									"Error",
									"Project activity cannot be changed, because the "
										+ "following condition is not met:"
								)
							);

							Map<String, LocalizeableObject> fieldsInvolved = result.getFieldsInvolved();

							DocumentValidity validity = projectDocument.getValidity( true );

							// The condition's general description is logged only when it reports
							// no involved fields; otherwise each field description is logged
							// instead.
							if ( fieldsInvolved == null
								|| fieldsInvolved.size() == 0
								)
							{
								reply.log( Log.ERROR, description );
							}

							if ( fieldsInvolved != null )
							{
								Iterator<Map.Entry<String, LocalizeableObject>> fii =
									fieldsInvolved.entrySet().iterator();
								while ( fii.hasNext() )
								{
									Map.Entry<String, LocalizeableObject> entry = fii.next();
									String field = entry.getKey();
									// Only fields the document can resolve are marked. A dotted
									// path with no direct value is cut to its first segment, e.g.
									// "Customer.Name" becomes "Customer", so the link field itself
									// is marked invalid.
									if ( projectDocument.hasLinked( field ) )
									{
										if ( !projectDocument.hasValue( field ) )
										{
											field = J.beforeFirst( field, "." );
										}

										LocalizeableObject fieldDescription = entry.getValue();
										if ( fieldDescription != null )
										{
											validity.invalidateField( field,
												(byte) 2,
												fieldDescription );

											reply.log( Log.ERROR, fieldDescription );
										}
									}
								}
							}
							reply.message =
								new LocalizedString( "Application",
									"Project state could not be set" );

							return reply;
						}
					}
					catch ( DataNotFoundException ex )
					{
						// A missing condition record is logged, and the scan continues with the
						// next transition.
						application.log( ex );
					}
				}
			}
		}
		return reply;
	}

	private Document getParent( Document projectDocument )
		throws DataNotFoundException, AccessException
	{
		// get next (parent) project
		DocumentLink parentLink =
			projectDocument.documentLinkValue( "ParentProject" );
		// A null parent link ends the ancestor walk in allowStateChange.
		if ( parentLink
			!= null )
		{
			// Access control is switched off on the link so the ancestor check does not depend on
			// the current user's rights on the parent.
			parentLink.setAccessControl( false );
			return application.getDocument( parentLink );
		}
		return null;
	}

	// collect direct subprojects

	private Collection<Document> getSubProjects( Document projectDocument )
	{
		// Follows the order of the Subprojects list; a subproject that fails to load is silently
		// left out, so it and its subtree are not checked.
		List<Document> result = new ArrayList<Document>();
		ValueList subProjectLinks =
			projectDocument.collectionValue( "Subprojects" );
		Iterator i = subProjectLinks.iterator();
		while ( i.hasNext() )
		{
			DocumentLink subLink =
				( (Value) i.next() ).documentLinkValue();
			subLink.setAccessControl( false );
			try
			{
				result.add( application.getDocument( subLink ) );
			}
			catch ( Exception ex )
			{
				// ignore
			}
		}
		return result;
	}


	public static boolean isProjectWorkflow( Document workflowConfigDocument )
	{
		// Recognises the project workflow by its name or by its alternative class name; a null
		// document gives false.
		if ( J.notNull( workflowConfigDocument )
			&& J.equal(
			workflowConfigDocument.stringValue( "Name" ),
			"ProjectActivityConfirmation"
		)
			)
		{
			//	this is named like the internal workflow class
			return true;
		}

		if ( J.notNull( workflowConfigDocument )
			&& J.equal(
			workflowConfigDocument.stringValue( "AlternativeWorkflowClassName" ),
			ProjectActivityConfirmation.class.getName()
		)
			)
		{
			//	this points to the correct workflow implementation
			return true;
		}
		else
		{
			return false;
		}
	}


	public static boolean turnoverChanged( Document project )
	{
		// Needs all four fields present, else false. The rounded absolute differences are summed,
		// e.g. Budget 1000 vs CompareBudget 900 and equal earnings gives 100, so true; 1000.004 vs
		// 1000.00 rounds to 0.00, so false.
		double diff = 0;

		if ( project.hasValue( "CompareBudget" )
			&& project.hasValue( "Budget" )
			&& project.hasValue( "CompareEstimatedEarnings" )
			&& project.hasValue( "EstimatedEarnings" ) )
		{
			double budget = project.doubleValue( "Budget" );
			double compBudget = project.doubleValue( "CompareBudget" );
			double estEarnings = project.doubleValue( "EstimatedEarnings" );
			double compEstEarnings = project.doubleValue( "CompareEstimatedEarnings" );

			diff += Math.abs( Value.round( budget - compBudget, 2 ) );
			diff += Math.abs( Value.round( estEarnings - compEstEarnings, 2 ) );
		}
		return Value.round( diff, 2 ) > 0;
	}


	public static boolean timePlanningChanged( Document project )
	{
		double diff = 0;

		if ( project.hasValue( "ProjectTimePlanning" )
			&& project.hasValue( "CompareProjectTimePlanning" ) )
		{
			double timePlan = project.doubleValue( "ProjectTimePlanning" );
			double compTimePlan = project.doubleValue( "CompareProjectTimePlanning" );

			// Both fields must be present; otherwise diff stays 0 and the result is false. A
			// difference smaller than the two-place rounding counts as unchanged.
			diff = Math.abs( Value.round( timePlan - compTimePlan, 2 ) );
		}
		return diff > 0;
	}


	public static boolean managerChanged( Document project )
	{
		boolean changed = false;

		if ( project.hasValue( "ProjectManagers" )
			&& project.hasValue( "CompareProjectManagers" ) )
		{
			ValueList projManag = project.collectionValue( "ProjectManagers" );
			ValueList compProjManag = project.collectionValue( "CompareProjectManagers" );

			// First checks that every compared manager is still present, then catches additions by
			// size. Example: current [A,B] vs compare [A] passes the loop, sizes 2 and 1 differ,
			// so true. Current [A,B] vs compare [A,A] gives false.
			for ( Value value : compProjManag )
			{
				if ( !projManag.contains( value ) )
				{
					changed = true;
					break;
				}
			}

			if ( !changed && projManag.size() != compProjManag.size() )
			{
				changed = true;
			}
		}
		return changed;
	}

}
