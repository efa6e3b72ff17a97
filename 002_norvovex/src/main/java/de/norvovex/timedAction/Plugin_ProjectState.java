package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.recipients.AddProjectManagers;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class Plugin_ProjectState extends AbstractPlugin
{
	public Plugin_ProjectState( TimedActionPlugins timedActions )
	{
		super( timedActions, "ProjectState", new AddProjectManagers() );
	}

	public void performAction( Application application, PlannedAction action, Document project, MailRecipient[] recipients, CollectedMails mails )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );
		ComputationCache recalculateCache = projectile.getComputationCache();

		if ( !project.getType().equals( "Project" ) )
		{
			application.log( new NullPointerException( "Unknown source Document" ) );
			return;
		}

		Project projectUtil = new Project( project );
		StringList projectState = new StringList( "<br>\n" );
		projectState.add( project.getDisplayName() );

		//TIMES
		Status times = projectUtil.getTime( true, true, new Hashtable(), false );
		projectState.add( application.getCaption( "TimedActions", "Project begin:" ) + " " + project.stringValue( "ProjectBeginDatePlanning" ) );
		projectState.add( application.getCaption( "TimedActions", "Project end:" ) + " " + project.stringValue( "ProjectEndDatePlanning" ) );

		double percent = 0.0;
		if ( times.getTime() != null )
		{
			Value time = times.getTime();
			time.round( 2 );
			percent = time.doubleValue();
			projectState.add( application.getCaption( "TimedActions", "Actual Project Time" ) + ": "
			        + ( new Duration( 24, time.doubleValue() ) ).hoursString() + " h" );
		}

		if ( times.getEstimatedTime() != null )
		{
			Value time = times.getEstimatedTime();
			time.round( 2 );
			if ( time.doubleValue() != 0.0 )
			{
				percent /= time.doubleValue();
				percent *= 100;
			}
			else
			{
				percent = 100.0;
			}
			projectState.add( application.getCaption( "TimedActions", "Estimated Project Time" ) + ": "
			        + ( new Duration( 24, time.doubleValue() ) ).hoursString() + " h" );
		}
		else
		{
			percent = 0.0;
		}

		percent = Value.round( percent, 2 );

		//Money
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		try
		{
			Cost cost = projectUtil.getCost( true, recalculateCache, new Hashtable<>() );
			Currency currency = cost.getCurrency();
			Value actual = cost.getInternalActual();
			actual.round( 2 );
			Value estimated = cost.getInternalEstimated();
			estimated.round( 2 );
			projectState.add( application.getCaption( "TimedActions", "Actual Project Cost" ) + ": "
			        + moneyExchange.format( actual.doubleValue(), moneyExchange.getDefaultCurrency() ) + " "
			        + currency.getPrintConstant() );
			projectState.add( application.getCaption( "TimedActions", "Estimated Project Cost" ) + ": "
			        + moneyExchange.format( estimated.doubleValue(), moneyExchange.getDefaultCurrency() ) + " "
			        + currency );
		}
		catch ( DatastoreException ex )
		{
			application.log( ex );
		}

		//StateUtil
		ValueList states = project.collectionValue( "States" );
		Document state = null;

		for ( int i = 0; i < states.size(); i++ )
		{
			DocumentLink localStateLink = states.get( i ).documentLinkValue();
			localStateLink.setAccessControl( false );
			Document localState = null;
			try
			{
				localState = application.getDocument( localStateLink );
			}
			catch ( Exception ex )
			{
				application.log( ex );
				continue;
			}
			if ( state == null )
			{
				state = localState;
			}
			if ( state.dateTimeValue( "ReportDate" ).compare( localState.dateTimeValue( "ReportDate" ) ) == -1 )
			{
				state = localState;
			}
		}

		// print state(s)
		String stateString = application.getCaption( "TimedActions", "Project State:" ) + " "
		        + application.getCaption( "TimedActions", "Qualitativ" ) + " ";
		if ( state == null )
		{
			stateString += StringUtils.printPrecision( 0.0, 2 ) + "%";
		}
		else
		{
			stateString += StringUtils.printPrecision( state.doubleValue( "State" ), 2 ) + "%";
		}
		stateString += " " + application.getCaption( "TimedActions", "Quantitativ" ) + " "
		        + StringUtils.printPrecision( percent, 2 ) + "%";
		projectState.add( stateString );
		for ( int i = 0; i < recipients.length; i++ )
		{
			mails.add( recipients[i], application.getCaption( "TimedActions", "Project State Report" ), project
			        .getDisplayName(), projectState.toString() );
		}
	}

	public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails )
	{
	}

	public Collection getSources( Application application, PlannedAction action )
	{
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Project" );

		ProjectWorkflowConfig projectWorkflowConfig =
		        application.getComponentOfType( ProjectWorkflowConfig.class );
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		QueryExpression[] activeExp = new QueryExpression[activeStates.size()];

		int expIndex = 0;
		for ( Iterator iterator = activeStates.iterator(); iterator.hasNext(); )
		{
			activeExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", ( Value ) iterator.next() ) );
			expIndex++;
		}

		q.add( new QueryExpression( false, activeExp ) );

		// only select root project
		q
		        .addQueryExpression( new QueryExpression( "ParentProject", ( byte ) '\u0000', new Value(
		                ( byte ) '\b' ) ) );

		return application.performQuery( q ).toList();
	}
}
