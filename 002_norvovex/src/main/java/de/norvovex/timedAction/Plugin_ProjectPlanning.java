/*
 * Recalculates project plans queued as TimedProjectPlanning documents. getSources returns those
 * not yet calculated, ordered by Priority. performAction stamps Begin on each one and loads its
 * linked project. It then runs the calculation with flags from the ProjectPlanning customization
 * and saves the flattened entities. Finally it stamps End and Calculated, or writes a Note on
 * failure, and saves the source in every case; no mail is added.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Plugin_ProjectPlanning extends AbstractPlugin
{
	public Plugin_ProjectPlanning( TimedActionPlugins timedActions )
	{
		// The plugin name matches the document type queried in getSources.
		super( timedActions, "TimedProjectPlanning", RECIPIENTS_AS_DEFINED );
	}

	public void performAction( final Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails )
	{
		try
		{
			// Begin is set first, so a failed run still records when it started once the finally
			// block saves.
			source.setValue( "Begin", new Value( application.getLocalTime().now() ) );

			Document projectDoc = application.load( source.documentLinkValue( "Project" ) );
			Project project = new ProjectDocument( projectDoc );

			PlanViewConfiguration configuration = ConfigurationUtils.createDefaultConfiguration();

			CalculationProtocol protocol = new CalculationProtocol( new MemoryLog( application ) );

			Projectile projectile = application.getComponentOfType( Projectile.class );

			Document projectPlanningConfig = projectile.getCustomization( "ProjectPlanning" );

			boolean usePassiveEmployees = false;
			// UsePassiveEmployees is read like the other flags and stays off when it is absent.
			if ( ( projectPlanningConfig != null ) && ( projectPlanningConfig.hasValue( "UsePassiveEmployees" ) ) )
			{
				usePassiveEmployees = projectPlanningConfig.booleanValue( "UsePassiveEmployees" );
			}

			boolean addOnlyActiveJobs = false;
			boolean removeClosedJobs = false;

			// Both flags stay false when the customization or the individual value is missing.
			if ( projectPlanningConfig != null )
			{
				if ( projectPlanningConfig.hasValue( "AddOnlyActiveJobs" ) )
				{
					addOnlyActiveJobs = projectPlanningConfig.booleanValue( "AddOnlyActiveJobs" );
				}

				if ( projectPlanningConfig.hasValue( "RemoveClosedJobs" ) )
				{
					removeClosedJobs = projectPlanningConfig.booleanValue( "RemoveClosedJobs" );
				}
			}

			double workingHoursDay = projectile.getStandardCalendar().getWorkingHoursDay();

			Date startPoint = project.getProjectBeginDatePlanning();
			// The calculation starts at the project's planning begin date and receives the
			// standard calendar's hours per day. A ClassCastException from the strategy cast ends
			// up in the catch like any other failure.
			project.calculate( projectile, startPoint, ( ProjectPlanningStrategy ) configuration, true, protocol, usePassiveEmployees, addOnlyActiveJobs,
			        removeClosedJobs, workingHoursDay );

			FlatListConfiguration flatConfig = new FlatListConfiguration();
			flatConfig.addJobs();
			flatConfig.addMilestones();
			flatConfig.setIncludeDeadlines( false );
			flatConfig.addProjects();
			flatConfig.setIncludeProjects( false );

			List<Entity> entities = project.flatten( flatConfig );

			// Only the entities returned by flatten with this configuration are saved; nothing
			// else of the project is written here.
			for ( Entity entity : entities )
			{
				entity.save();
			}

			source.setValue( "End", new Value( application.getLocalTime().now() ) );

			// Setting Calculated to true takes the document out of the getSources query on later
			// runs.
			source.setValue( "Calculated", new Value( true ) );
		}
		catch ( Exception ex )
		{
			// Calculated is not set here, so the document stays selectable for the next run; the
			// Note records the project caption and the current time.
			source.setValue( "Note", "project calculation failed for "
			        + application.getCaption( source.documentLinkValue( "Project" ), false ) + " at "
			        + application.getLocalTime().now() );
		}
		finally
		{
			try
			{
				// Runs after success or failure so that Begin, End and Calculated, or the Note,
				// are persisted; a failing save is only logged.
				source.save( true, false );
			}
			catch ( Exception ex )
			{
				application.log( ex );
			}
		}
	}

	public Collection<Document> getSources( Application application, PlannedAction action )
	{
		SortedSet<Document> sorted = new TreeSet<Document>( new Comparator<Document>()
		{
			public int compare( Document doc1, Document doc2 )
			{
				int prio1 = doc1.intValue( "Priority" );
				int prio2 = doc2.intValue( "Priority" );

				// Never returns 0, so documents with equal Priority are all kept. A later one
				// sorts after earlier ones: for two documents with Priority 1, the second is
				// compared as 1 and placed after the first, keeping query order among ties.
				return prio1 < prio2 ? -1 : 1;
			}
		} );

		Query query = Query.create( false, "TimedProjectPlanning" );
		query.add( Query.exp( "Calculated", "=", new Value( false ) ) );
		query.sort( "Priority", true );

		for ( Document doc : application.perform( query ) )
		{
			sorted.add( doc );
		}

		return sorted;
	}
}
