/*
 * Runs the saved IDQL query named by a timed action and mails its result files to the defined
 * recipients. The report period comes from an optional additional-information document, or else
 * from the query's ChartPeriod. Start, End and Format are set on a new Document built from the
 * query before it is executed. The result files can also be copied into an extra directory. Mails
 * are then added per recipient: an optional text mail first, then the files.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Performs the IDQL query of a timed action and mails the result files to the recipients.
 */
public class Plugin_Profiquery extends AbstractPlugin
{
	/**
	 * Name under which the constructor registers the plugin; the field is not final, so its value
	 * at construction time is what the base class receives.
	 */
	public static String PLUGIN_NAME = "Profisuche";

	public Plugin_Profiquery( TimedActionPlugins timedActions )
	{
		super( timedActions, PLUGIN_NAME, RECIPIENTS_AS_DEFINED );
	}

	public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails )
	{
		String queryName = action.getProfiquery();

		//try to get an additional information object
		DocumentLink addInfoLink = action.getAdditionalInformation();
		Document addInfo = null;

		if ( addInfoLink != null )
		{
			// Access control is switched off on the link before loading. Any failure while loading
			// is swallowed and leaves addInfo null, which lets the query's ChartPeriod apply
			// instead.
			addInfoLink.setAccessControl( false );

			try
			{
				addInfo = application.getDocument( addInfoLink );
			}
			catch ( Exception ex )
			{
			}
		}

		/* if we have additional information, it provides the start/end values which are set in the query */

		DateTime start = null;
		DateTime end = null;

		if ( addInfo != null )
		{
			String period = addInfo.stringValue( "Text01" );

			// A period string in Text01 takes precedence; only when it is null are the two
			// explicit DateTime fields used, and either of them may be null.
			if ( period == null )
			{
				start = addInfo.dateTimeValue( "DateTime01" );
				end = addInfo.dateTimeValue( "DateTime02" );
			}
			else
			{
				TimePeriod timePeriod = DateUtils.createPeriod( period );
				start = timePeriod.getStart();
				end = timePeriod.getEnd();
			}
		}

		IdqlQueryManager idqlQueryManager =
		        application.getComponentOfType( IdqlQueryManager.class );
		Document idqlDocument = idqlQueryManager.getIdqlDocument( queryName );

		// Without the query document the action logs and returns, so no recipient gets any mail.
		if ( idqlDocument == null )
		{
			application.log( "Cannot find IDQL query " + action.getProfiquery() + " for TimedAction "
			        + action.getName() + ". This timed action will be ignored." );
			return;
		}

		// start/end via query is only if no additional inforamtion was found as it WINS over the query
		if ( ( addInfo == null ) && idqlDocument.hasValue( "ChartPeriod" ) && !idqlDocument.getValue( "ChartPeriod" ).isNull() )
		{
			// Reached only when no additional-information document was loaded. A loaded document
			// whose date fields are empty therefore leaves start and end null, and ChartPeriod is
			// not consulted.
			String period = idqlDocument.stringValue( "ChartPeriod" );
			TimePeriod timePeriod = DateUtils.createPeriod( period );
			start = timePeriod.getStart();
			end = timePeriod.getEnd();
		}

		// All later edits go to this new Document, while idqlDocument is still read below for
		// ShowQueryName.
		Document copy = new Document( idqlDocument );

		// A null start or end leaves whatever Start or End the query document already carries.
		if ( start != null )
		{
			copy.setValue( "Start", ( start ) );
		}

		if ( end != null )
		{
			copy.setValue( "End", ( end ) );
		}

		/* the format of the copied idql document is checked BEFORE it is executed;
		 * a missing or unusable format is replaced by html
		 */
		Value formatType = copy.getValue( "Format" );

		if ( !formatType.isNull() && !formatType.stringValue().equals( "" ) )
		{
			try
			{
				OutputFormat f = OutputFormat.forName( formatType.stringValue() );

				// if a wrong output format is set, we will set html instead
				if ( f.equals( OutputFormat.EDIT ) || f.equals( OutputFormat.VIEW ) )
				{
					copy.setValue( "Format", new Value( OutputFormat.HTML.getName() ) );
				}
			}
			catch ( ClassNotFoundException e )
			{
				copy.setValue( "Format", new Value( OutputFormat.HTML.getName() ) );
			}
		}
		else
		{
			copy.setValue( "Format", new Value( OutputFormat.HTML.getName() ) );
		}

		Fileset files = null;

		try
		{
			Query query = QueryManager.getTimedActionQuery( copy );
			CollectionDocument result = application.performQuery( query );

			// With ignore-empty set and zero result documents, the method returns before any file
			// or text mail is added.
			if ( ( action.getIgnoreEmptyResult() ) && ( result.getDocumentCount() == 0 ) )
			{
				return;
			}

			files = QueryManager.createResultFileset( copy, result, query.getType() );
			files.setTemporary( true );
		}
		catch ( Exception ex )
		{
			// Any failure while querying or building the fileset is logged and sends nothing, so
			// files is never null past this point.
			application.log( ex );

			return;
		}

		// If a path is specified, we copy the report in this to directory.
		String path = action.getAdditionalChartResultDirectory();

		if ( path != null )
		{
			File targetDir = new File( Fullname.fullname( path ) );
			targetDir.mkdirs();

			for ( int i = 0; i < files.size(); i++ )
			{
				File file = ( File ) files.get( i );

				try
				{
					// A failed copy is logged and the loop goes on with the next file; the mails
					// below still carry all files.
					FileUtils.copy( file, targetDir );
				}
				catch ( IOException ex )
				{
					application.log( ex );
				}
			}
		}

		String subject = application.getCaption( "Document", "Idql" );

		// The subject defaults to the Idql document caption unless the action defines its own.
		if ( action.getMailSubject() != null )
		{
			subject = action.getMailSubject();
		}

		String subTitle = application.getCaption( "Query", queryName );
		if ( action.getMailMessage() != null )
		{
			String message = action.getMailMessage();

			// When ShowQueryName is present and false, the action's message replaces the query
			// caption as subtitle and the body is dropped; otherwise the query caption is the
			// subtitle and the message the body.
			if ( ( idqlDocument.hasValue( "ShowQueryName" ) ) && ( idqlDocument.booleanValue( "ShowQueryName" ) == false ) )
			{
				subTitle = action.getMailMessage();
				message = null;
			}

			for ( int i = 0; i < recipients.length; i++ )
			{
				mails.add( recipients[i], subject, subTitle, message );
			}
		}

		// Each recipient always gets the file mail, after the text mail if there was one.
		for ( int i = 0; i < recipients.length; i++ )
		{
			mails.add( recipients[i], subject, subTitle, files );
		}
	}
}
