/*
 * Handles events for resource items by action command. AfterCreate fills Responsible with a link
 * to the current user and Filiale from the config. OnChange_Occupation copies the linked
 * occupation's HourlyPrice and HourlyPriceInternal into PriceExternal and PriceInternal.
 * ValidityChecking merges validator findings with the stored validity and flags a Start later than
 * End on End, while AcceptChange, AfterInsert and BeforeDelete change nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ResourceItem implements ExtendedActionListener
{

	public void actionPerformed( ActionEvent e ) throws Exception
	{

		Document document = (Document)e.getSource();
		if ( e.getActionCommand().equals( "AfterCreate" ) )
		{
			Application application = document.getApplication();
			Projectile projectile =
					application.getComponentOfType( Projectile.class );
			Document user = projectile.getUser();
			// User and branch are set independently; a null leaves that field as it was.
			if ( user != null )
			{
				document.setValue( "Responsible", new DocumentLink( user ) );
			}
			ConfigDocument config = projectile.getConfig();
			String branch = config.getFiliale();
			if ( branch != null )
			{
				document.setValue( "Filiale", branch );
			}
		}
		else if ( e.getActionCommand().equals( "ValidityChecking" ) )
		{
			valid( document );
		}
		else if ( e.getActionCommand().equals( "AcceptChange" ) )
		{
			acceptChange( document );
		}
		else if ( e.getActionCommand().equals( "AfterInsert" ) )
		{}
		else if ( e.getActionCommand().equals( "BeforeDelete" ) )
		{}
		else if ( e.getActionCommand().equals( "OnChange_Occupation" ) )
		{
			Application application = document.getApplication();
			// The lookup runs only when Occupation exists, is not null and holds a document link;
			// otherwise the prices stay untouched.
			if ( document.getValue( "Occupation" ) != null &&
					!document.getValue( "Occupation" ).isNull() &&
					document.getValue( "Occupation" )
							.documentLinkValue() != null )
			{
				// A missing or unreadable occupation is silently ignored and leaves both prices as
				// they were.
				try
				{
					Document occupation = application.getDocument( document
							.getValue( "Occupation" ).documentLinkValue() );
					// Each price is copied only when the occupation has one, so an empty
					// HourlyPriceInternal keeps the old PriceInternal rather than clearing it.
					if ( occupation.getValue( "HourlyPrice" ) != null &&
							!occupation.getValue( "HourlyPrice" ).isNull() )
					{
						document.setValue( "PriceExternal", new Value( occupation
								.getValue( "HourlyPrice" ) ) );
					}
					if ( occupation.getValue( "HourlyPriceInternal" ) != null &&
							!occupation.getValue( "HourlyPriceInternal" )
									.isNull() )
					{
						document.setValue( "PriceInternal", new Value( occupation
								.getValue( "HourlyPriceInternal" ) ) );
					}
				}
				catch( DataNotFoundException ex )
				{}
				catch( AccessException ex )
				{}
			}
		}
	}


	protected boolean valid( Document document )
	{
		Application application = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		acceptChange( document );
		if ( validity == null )
		{
			validity = document.getValidity();
		}
		else
		{
			validity.add( document.getValidity() );
		}
		// Inhalt
		DateTime start = new DateTime( document.getValue( "Start" )
				.dateTimeValue() );
		DateTime end = new DateTime( document.getValue( "End" ).dateTimeValue() );
		// Only a Start strictly after End is flagged; equal values pass. Example: a Start one hour
		// after End puts an error on End.
		if ( start.compare( end ) > 0 )
		{
			if ( validity == null )
			{
				validity = new DocumentValidity( document, (byte)2, null );
			}
			validity.invalidateField( "End", (byte)2,
					application.getCaption( "Error",
							"Dates of start and end of resource in wrong order" ) );
		}
		// false is returned whenever any finding exists, including ones stored before this check.
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}


	protected boolean acceptChange( Document document )
	{
		DocumentValidity validity = null;
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}

}
