/*
 * Mails a warning for jobs that are not closed and whose planned end date lies before a cutoff
 * day. getSources computes the cutoff from today, optionally shifted by the planned action's
 * additional information. It then collects jobs from two queries: jobs with an empty Project
 * value, and jobs whose linked project is in one of the active states from ProjectWorkflowConfig.
 * performAction sends each configured recipient a mail naming the job and its planned end date.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class Plugin_WarningJobEndDate extends AbstractPlugin {

	public Plugin_WarningJobEndDate( TimedActionPlugins timedActions ) {
		super( timedActions, "Warning Job End Date", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		MailRecipient[] recipients,
		CollectedMails mails )
	{
		// Each recipient gets the same mail; the body gives the planned end date and repeats the
		// job's display name.
		for ( int i = 0; i < recipients.length; i++ ) {
			mails.add(
				recipients[ i ],
				application.getCaption( "TimedActions", "Warning Job End Date" ),
				source.getDisplayName(),
				application.getCaption( "TimedActions", "Job should have ended on" ) + " " +
					source.dateTimeValue( "EndDatePlanning" ).getDateString() +
					": " + source.getDisplayName()
			);
		}
	}

	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		User recipient,
		CollectedMails mails )
	{

	}

	@Override
	public Collection getSources( Application application, PlannedAction action ) {
		// Today, turned into a date value through Value.dateValue, is the default cutoff; only
		// jobs whose EndDatePlanning is before this day qualify.
		DateTime endDate = new Value( new DateTime() ).dateValue();

		// Get date from additional information, if provided
		DocumentLink addInfoLink = action.getAdditionalInformation();
		Document addInfo = null;

		if ( addInfoLink != null ) {
			// Access control is turned off for loading; any failure is swallowed and today remains
			// the cutoff.
			addInfoLink.setAccessControl( false );
			try {
				addInfo = application.getDocument( addInfoLink );
			}
			catch ( Exception ex ) {
			}
		}

		// Calculate date to check job end date
		if ( addInfo != null ) {
			// Number01 from the additional information shifts the cutoff by days; a value
			// of 3 moves it three days ahead.
			endDate.add( Calendar.DAY_OF_MONTH, addInfo.intValue( "Number01" ));
		}

		// Query jobs which have ended but are not closed yet
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Job" );
		// Closed and Project are compared against empty values of date and link type, matching
		// jobs with no closing date and no linked project.
		q.add( "Closed", "=", new Value( Value.TYPE_DATE ));
		q.add( "EndDatePlanning", "<", new Value( endDate ));
		q.add( "Project", "=", new Value( Value.TYPE_DOCUMENT_LINK ));

		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		CollectionDocument jobs = application.performQuery( q );

		// Add sources of jobs, which are assigned to projects in an active state
		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Job" );
		q.add( "Closed", "=", new Value( Value.TYPE_DATE ));
		q.add( "EndDatePlanning", "<", new Value( endDate ));
		// Joins the linked project so its Active field can be tested below.
		q.add( "Project", "->", "Project" );

		// Builds one equality test for each active state, combined with the false flag into one
		// alternative. For example, states A and B match a project whose Active equals A or equals
		// B.
		QueryExpression[] activeExp = new QueryExpression[ activeStates.size() ];
		int expIndex = 0;
		for ( Iterator iterator = activeStates.iterator(); iterator.hasNext(); ) {
			activeExp[ expIndex ] = new QueryExpression( (Query.exp( "Project.Active", "=", (Value)iterator.next())));
			expIndex++;
		}
		q.add( new QueryExpression( false, activeExp ));

		// Merges the second result into the first collection, so the returned list holds the jobs
		// of both queries.
		jobs.add( application.perform(q), false );

        return jobs.toList();
	}
}
