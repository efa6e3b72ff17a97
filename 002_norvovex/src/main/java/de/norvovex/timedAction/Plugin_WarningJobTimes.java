/*
 * Warns when a job's actual time has reached its estimated time. getSources picks the jobs,
 * optionally limited to the projects of a named stored query plus their subprojects. performAction
 * builds a short text with the job name and both times. It mails that text to every manager of the
 * job's project and to the configured recipients. When the job's project cannot be loaded, only
 * the recipients are mailed, with a note added to the text.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_WarningJobTimes extends AbstractPlugin {

    /**
	 * @param timedActions
	 */
	public Plugin_WarningJobTimes( TimedActionPlugins timedActions ) {
		super( timedActions, "Warning Job Times", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		MailRecipient[] recipients,
		CollectedMails mails )
	{
	    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

	    double estimated = source.doubleValue( "EstimatedTime" );
		double actual = source.doubleValue( "ActualTime" );

		// Send message of Job times

		if (estimated > actual) {
			// Only an estimate strictly above the actual time skips the job; equal values such as
			// 8 and 8 still warn.
			return;
		}

		// Get the project
		DocumentLink projectLink = source.documentLinkValue( "Project" );
		Document project = null;
		if ( projectLink != null ) {
		    projectLink.setAccessControl( false );
		    try {
		        // Load errors go to handleException and leave project null, which leads to the
		        // no-project branch below.
		        project = application.getDocument( projectLink );
		    }
		    catch ( Exception ex ) {
		        application.handleException( ex );
		    }
		}

	    // Rounding to two places happens after the comparison and only affects the text; for
	    // example, 7.456 becomes 7.46.
	    estimated = Value.round( estimated, 2 );
	    actual = Value.round( actual, 2 );

	    // Lines added to this list are joined with newlines when it is turned into the mail body.
	    StringList jobState = new StringList( "\n" );
	    jobState.add( source.getDisplayName() );
	    jobState.add( application.getCaption( "EstimatedTime" ) + ": " + estimated + " h " );
	    jobState.add( application.getCaption( "ActualTime" ) + ": " + actual + " h " );

	    // Check for internal mail (taken from first mail recipient)
	    boolean internalMail = true;
	    // Internal or external mail is chosen once, from the first recipient, and applied to the
	    // project managers too; with no recipients, managers get internal mail.
	    if ( recipients.length > 0 ) {
	    	internalMail = recipients[ 0 ].isInternal();
	    }

	    if ( project != null ) {

	        // Mail project leader
	        ValueList leaders = project.collectionValue( "ProjectManagers" );
	        if ( leaders != null ) {
	            for ( int j = 0; j < leaders.size(); j++ ) {
	                DocumentLink managerLink = leaders.get( j ).documentLinkValue();
	                // Access control is turned off on each manager link before a recipient is
	                // built from it.
	                managerLink.setAccessControl( false );

	                MailRecipient managerRecipient = null;
	                if ( internalMail ) {
						// Each manager gets a separate mail, in addition to the configured
						// recipients mailed below.
						managerRecipient =  new EmployeeInternalMailRecipient( source.getClientId(), directoryService, application.getAccessManager(), managerLink);
	                }
	                else {
						managerRecipient =  new EmployeeExternalMailRecipient( directoryService, application.getClientId(), managerLink);
	                }

    	            // Prepare mail message
	                mails.add(
	                    managerRecipient,
	                    application.getCaption( "TimedActions", "Warning Job Times" ),
	                    source.getDisplayName(),
	                    jobState.toString()
	                );
	            }
	        }

	        // Mail to additional email addresses
	        for ( int i = 0; i < recipients.length; i++ ) {

	            // Prepare mail message
	            mails.add(
	                recipients[ i ],
	                application.getCaption( "TimedActions", "Warning Job Times" ),
	                source.getDisplayName(),
	                jobState.toString()
	            );
	        }
	    }
	    // Mail without project
	    else {
            // The note is appended to the text before it is sent, so recipients can tell why no
            // managers were included.
            jobState.add( application.getCaption( "No Project for this job" ) );

            // Mail to additional email addresses
            for ( int i = 0; i < recipients.length; i++ ) {
                // Prepare mail message
                mails.add(
                    recipients[ i ],
                    application.getCaption( "TimedActions", "Warning Job Times" ),
                    source.getDisplayName(),
                    jobState.toString()
                );
            }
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

		// Restrict to selected projects, if a query name is given in the timed action
		CollectionDocument projects;
		String queryName = action.getProfiquery();
		// Starts as an empty collection. When no query name is set, parsing fails, or the query is
		// not of type Project, no project filter is added and jobs of every project are returned.
		projects = new CollectionDocumentImpl( application, false );
		if ( queryName != null ) {
			try {
                String idql = QueryManager.getIdqlQuery( application, queryName );
                Query query = QueryManager.parse( idql, Server.getServer(), false );
                // Only a Project query restricts the jobs. Its result is widened with subprojects,
                // and if that leaves no projects, an empty list is returned instead of all jobs.
                if ( query.getType().equals( "Project" )) {
                    projects = application.performQuery( query );
                    Projectile projectile = application.getComponentOfType( Projectile.class );
                    projects = projectile.addSubProjects( projects );
                    if ( projects.getDocumentCount() == 0 ) {
                        return projects.toList();
                    }
                }
            }
            catch ( ParseException ex ) {
                application.log( ex );
            }
		}

		// Retrieve jobs
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Job" );

		// Restrict by list of projects to look at
		int max = projects.getDocumentCount();
		// Several projects become one alternative of equality tests on Project, one project
		// becomes a single test, and zero adds no filter.
		if ( max > 1 ) {
			QueryExpression[] exp = new QueryExpression[ max ];
			for ( int p = 0; p < max; p++ ) {
				exp[ p ] = Query.exp( "Project", "=", new Value( projects.getDocument( p ).createDocumentLink()));
			}
			q.add( new QueryExpression( false, exp ));
		}
		if ( max == 1 ) {
			q.add( Query.exp( "Project", "=", new Value( projects.getDocument( 0 ).createDocumentLink() )));
		}

        return application.performQuery( q ).toList();
    }

}
