package de.norvovex.workflow.util;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.workflow.constants.MetaGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The voter resolver of the workflows: turns a configured voter group into the voters of a ballot.
 * A group named after a meta group (MetaGroup.Type) is resolved from the organisation of the
 * initiator (units, projects, the initiator himself) or from the workflow (its participant); any
 * other name is the access group of that name, whose users vote as one group.
 */
public class Voters implements VoterResolver, ServerComponent
{

	/**
	 * Nothing is kept, because every call receives the application.
	 */
	public Voters( Application application )
	{
	}


	/**
	 * With no cached state, there is nothing to reload.
	 */
	public void reload()
	{
	}


	public Collection<Voter> getVoters( WorkflowGroup group, Application application, User initiator,
		ExecutionContext context ) throws WorkflowException
	{
		List<Voter> voters = new ArrayList<Voter>();
		// A missing group yields an empty list, never null.
		if ( group == null )
			return voters;
		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
		MetaGroup.Type type = null;
		// The match on enum names is exact and case-sensitive; since the names are unique, at most
		// one type matches.
		for ( MetaGroup.Type candidate : MetaGroup.Type.values() )
		{
			if ( candidate.name().equals( group.getName() ) )
				type = candidate;
		}
		// A name that is not a meta group, or any group without an initiator, is looked up as an
		// access group. The initiator's client is used when there is an initiator, otherwise the
		// application's.
		if ( type == null || initiator == null )
		{
			addGroup( voters, application.getAccessManager(), initiator != null ? initiator.getClientId()
				: application.getClientId(), group.getName() );
			return voters;
		}
		switch ( type )
		{
			case UnitManagers:
			case UnitManagersWF:
				voters.addAll( UnitManagers.getUnitManagers( initiator, false, directoryService, application, "UnitManagers", true ) );
				break;
			case UnitManagersWithoutManagerAsMemberOfParentUnit:
				voters.addAll( UnitManagers.getUnitManagers( initiator, false, directoryService, application, "UnitManagers", false ) );
				break;
			case UnitVoters:
			case InitiatorUnitVoters:
				// the voters of the unit, else of the nearest unit above that names some
				voters.addAll( UnitManagers.getUnitManagers( initiator, true, directoryService, application, "Voters", true ) );
				break;
			case ProjectManagers:
				voters.addAll( ProjectManagers.getManagersByProject( directoryService, application, initiator, null, false, false, false, context ).values() );
				break;
			case ProjectManagersExternalProjects:
				voters.addAll( ProjectManagers.getManagersByProject( directoryService, application, initiator, null, false, true, false, context ).values() );
				break;
			case TopProjectManagers:
				voters.addAll( ProjectManagers.getManagersByProject( directoryService, application, initiator, null, false, false, true, context ).values() );
				break;
			case ProjectManagersActiveJobs:
			case ProjectManagersActiveExternalJobs:
			case ProjectManagersActiveJobsWithTimes:
			case ProjectManagersActiveExternalJobsWithTimes:
				// The type is passed on so the helper can tell the four active-job variants apart.
				voters.addAll( ProjectManagers.getManagersByProjectActiveJobs( directoryService, application, initiator, type, null, false, null, null ).values() );
				break;
			case ProjectTeam:
				voters.addAll( ProjectTeam.getTeamByProject( directoryService, application, initiator, null, false, context ).values() );
				break;
			// Both types make the initiator the single voter.
			case Self:
			case Initiator:
				voters.add( new BsmWorkflowUser( initiator ) );
				break;
			case Participant:
				// the employee the workflow was started for (its variable employeeLink)
				addParticipant( voters, directoryService, initiator.getClientId(), context );
				break;
			// Meta types not listed above are looked up as access groups of that name.
			default:
				addGroup( voters, application.getAccessManager(), initiator.getClientId(), group.getName() );
		}
		return voters;
	}


	/**
	 * The user of the employee the context's variable employeeLink names; nothing when there is none.
	 */
	private static void addParticipant( List<Voter> voters, DirectoryService directoryService, String clientId,
		ExecutionContext context ) throws WorkflowException
	{
		Value participant;
		try
		{
			// Without a context there is no participant and no error.
			participant = context == null ? null : context.unpersist( "employeeLink" );
		}
		catch ( com.opensymphony.workflow.WorkflowException ex )
		{
			// The workflow engine's exception is rethrown as this package's WorkflowException.
			throw new WorkflowException( "No participant", ex );
		}
		// A missing value or link adds no voter and raises no error.
		User user = participant == null || participant.documentLinkValue() == null ? null
			: directoryService.getUser( clientId, participant.documentLinkValue() );
		if ( user != null )
			voters.add( new BsmWorkflowUser( user ) );
	}


	/**
	 * The users of the access group of the name, as one voter; nothing when there is no such group.
	 */
	private static void addGroup( List<Voter> voters, AccessManager accessManager, String clientId, String name )
	{
		Group accessGroup = accessManager.getGroupByName( clientId, name );
		if ( accessGroup == null )
			return;
		// The whole group votes as one voter, with id "g" plus the group id: group 42 becomes
		// "g42".
		SimpleWorkflowUserGroup users = new SimpleWorkflowUserGroup( "g" + accessGroup.getId(), new LocalizedString( "Workflow", name ) );
		for ( User user : accessManager.getUsers( accessGroup, true ) )
			users.add( new BsmWorkflowUser( user ) );
		voters.add( users );
	}

} // Voters
