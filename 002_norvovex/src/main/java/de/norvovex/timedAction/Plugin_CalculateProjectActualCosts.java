/*
 * Timed-action plugin that recalculates actual project costs. getSources selects Project
 * documents, with access control off, whose Active field equals one of the workflow
 * configuration's active states, plus a condition on ParentProject. performAction computes the
 * costs through Project.setActualCosts, which also fills a map of linked documents. Each of those
 * is saved, then the project itself, with datastore actions disabled throughout.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Plugin_CalculateProjectActualCosts extends AbstractPlugin {
	
	public Plugin_CalculateProjectActualCosts( TimedActionPlugins actions ) {
		super( actions, "Calculate Projects Actual Costs", RECIPIENTS_AS_DEFINED );
	}
	
	@Override
	public void performAction(	Application app,
								PlannedAction action,
								Document project,
								MailRecipient[] defaultRecipients,
								CollectedMails calculatedRecipients ) {
		// The Projectile component is passed to setActualCosts for the cost calculation.
		Projectile projectile = app.getComponentOfType( Projectile.class );
		// Document actions are off during the saves and switched back on at the end, also when an
		// unchecked exception occurs.
		project.getDatastore().activateActions(false);
		try {

		// Filled by setActualCosts; only its keys, DocumentLink objects, are read below.
		Map projectParentMap = new HashMap();
		Project projectUtil = new Project( project );
		projectUtil.setActualCosts( project, projectile, projectParentMap );
		Iterator itr = projectParentMap.keySet().iterator();
		while( itr.hasNext() ) {
			DocumentLink projectLink = (DocumentLink)itr.next();
			Document subDoc = projectLink.getDocument();
			// Save failures are logged per document, so one failing save does not stop the others
			// or the project's own save.
			try {
				subDoc.save( true );
				
			} catch( ApplicationException ex ) {
				app.log( ex );
				
			} catch( DatastoreException ex ) {
				app.log( ex );
			}
		}
		// The project is saved after the documents in the map.
		try {
			project.save( true );
		} catch( ApplicationException ex ) {
			app.log( ex );
		} catch( DatastoreException ex ) {
			app.log( ex );
		}			
		} finally {
			project.getDatastore().activateActions( true );
		}
	}

	/**
	 * Variant taking a User rather than a MailRecipient; it does nothing.
	 */
	public void performAction(	Application app,
								PlannedAction action,
								Document source,
								User recipient,
								CollectedMails calculatedRecipients ) {
		// Does not implement mail-transport
	}
	
	@Override
	public Collection getSources( Application app, PlannedAction action ) {
		
		// Projects in an active workflow state
		Query q = new Query();
		q.setDocumentType( "Project" );
		q.setAccessControl( false );
		
		ProjectWorkflowConfig wfc = app.getComponentOfType( ProjectWorkflowConfig.class );
		Collection activeStates = wfc.getActiveStates();
		// One expression per active state, each comparing Active with that state; they are added
		// to the query as a single grouped expression.
		QueryExpression[] activeExp = new QueryExpression[ activeStates.size() ];
		
		int expIndex = 0;
		Iterator itr = activeStates.iterator();
		while( itr.hasNext() ) {
			Value state = (Value)itr.next();
			activeExp[ expIndex ] = new QueryExpression( Query.exp( "Active", "=", state ) );
			expIndex++;
		}
		q.add( new QueryExpression( false, activeExp ) );
		q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );	
			
		return app.performQuery( q ).toList();
	}
}
