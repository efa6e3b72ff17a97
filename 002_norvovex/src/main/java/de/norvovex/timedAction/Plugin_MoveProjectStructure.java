/*
 * Moves the structures of passive projects as a timed action. The action queries projects with an
 * empty ParentProject, a planned begin date before today and an Active value equal to one of the
 * passive states from ProjectWorkflowConfig. It calls Project.moveStructure on each match with
 * fixed arguments and the Projectile computation cache. A failure on one project is logged, and
 * the loop continues with the next project.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Iterator;

public class Plugin_MoveProjectStructure extends AbstractPlugin {
	
	public Plugin_MoveProjectStructure( TimedActionPlugins timedActions ) {
		super( timedActions, "MovePassiveStructures", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction( Application application, PlannedAction action, Document nullSource,
			MailRecipient[] recipients, CollectedMails mails ) {
		// Only the current date is needed, for the comparison with the planned begin date.
		DateTime 		today = application.getLocalTime().today();	
		
		Query 			query = Query.create( false, "Project" );
		// An empty ParentProject restricts the query to projects without a parent.
		query.add( "ParentProject", "=", new Value( "" ) );
		query.add( "ProjectBeginDatePlanning", "<", new Value( today ) );
		Projectile		projectile = application.getComponentOfType( Projectile.class );
		ProjectWorkflowConfig		projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		Collection<Value>			passiveStates = projectWorkflowConfig.getPassiveStates();
		int max = passiveStates.size();
		// One equality test on Active is built per passive state, and they are grouped into one
		// expression with the flag false.
		QueryExpression[]			statesExp = new QueryExpression[ max ];
		int							expIndex = 0;
		
		for ( Iterator< Value > iterator = passiveStates.iterator(); iterator.hasNext(); ) {
			statesExp[ expIndex ] = new QueryExpression(
				Query.exp( "Active", "=", iterator.next() )
				);
			
			expIndex++;
		}		
		
		query.add( new QueryExpression( false, statesExp ) );
		
		CollectionDocument 		projects = application.performQuery( query );
		
		for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
			Document	project = projects.getDocument( p );
			// The same values are passed for every project: 3 as type, 4 as amount, and neither
			// begin-only nor end-only.
			int type = 3,
		    	amount = 4;
			boolean moveBeginOnly = false;
			boolean moveEndOnly = false;
			
			// Each project is wrapped in a new Project, and the computation cache from Projectile
			// is passed on to moveStructure.
			try {
				( new Project( project ) ).moveStructure( type, amount, moveBeginOnly, moveEndOnly,
		            	true, projectile.getComputationCache(), null );
			}
			catch ( Exception ex ) {
				// A failing project is logged and the remaining projects are still processed.
				application.log( ex );
			}
		}
	}

	/**
	 * The overload taking a single User does nothing.
	 */
	public void performAction( Application application, PlannedAction action,
			Document source, User recipient,
			CollectedMails mails ) {
	}
	
	@Override
	public Collection getSources( Application application, PlannedAction action ) {
	 	// Returns null as its source collection.
	 	return null;
	}
}
