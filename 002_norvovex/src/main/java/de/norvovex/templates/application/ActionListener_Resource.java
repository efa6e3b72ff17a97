/*
 * Validates resource documents on ValidityChecking; AfterCreate does nothing. The validator's
 * result is merged with the stored validity, and a DateStart later than DateEnd is flagged on
 * DateEnd. When the Projectile customization enables DisallowOverlappingResources, a query for
 * other Resource documents of the same Type in a clashing period flags Type. The combined validity
 * is stored on the document, and false is returned whenever it holds anything.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Resource implements ExtendedActionListener
{

	public void actionPerformed( ActionEvent e ) throws Exception
	{

		Document document = (Document)e.getSource();
		if ( e.getActionCommand().equals( "AfterCreate" ) )
		{}
		else if ( e.getActionCommand().equals( "ValidityChecking" ) )
		{
			valid( document );
		}
	}


	protected boolean valid( Document document )
	{
		Application application = document.getApplication();
		Projectile projectile =
				application.getComponentOfType( Projectile.class );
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
		DateTime start = new DateTime( document.getValue( "DateStart" )
				.dateTimeValue() );
		DateTime end = new DateTime( document.getValue( "DateEnd" )
				.dateTimeValue() );
		// Only a start strictly after the end is flagged; equal dates pass.
		if ( start.compare( end ) > 0 )
		{
			if ( validity == null )
			{
				validity = new DocumentValidity( document, (byte)2, null );
			}
			validity.invalidateField( "DateEnd", (byte)2,
					application.getCaption( "Error",
							"Dates of start and end of resource in wrong order" ) );
		}
		Document config = projectile.getCustomization( "Projectile" );
		// The overlap check runs only if the customization exists, has the field and the field is
		// true.
		if ( config != null &&
				config.hasValue( "DisallowOverlappingResources" ) &&
				config.booleanValue( "DisallowOverlappingResources" ) )
		{
			// Access control is off so resources hidden from the current user still count.
			// Candidates match on Type, with their DateStart compared to this DateEnd and their
			// DateEnd to this DateStart.
			Query q = new Query();
			q.setAccessControl( false );
			q.setDocumentType( "Resource" );
			q.addQueryExpression( new QueryExpression( "Type",
					(byte)0, document.getValue( "Type" ) ) );
			q.addQueryExpression( new QueryExpression( "DateStart",
					(byte)2, document
							.getValue( "DateEnd" ) ) );
			q.addQueryExpression( new QueryExpression( "DateEnd",
					(byte)4, document
							.getValue( "DateStart" ) ) );
			CollectionDocument overlappings = application.performQuery( q );
			if ( overlappings.getDocumentCount() != 0 )
			{
				// Outside state 0 a hit whose link equals this document's own is ignored, so the
				// document is not flagged against itself; in state 0 every hit counts.
				if ( document.getState() != 0 )
				{
					DocumentLink dl = new DocumentLink( document );
					for ( int i = 0; i < overlappings.getDocumentCount(); i++ )
					{
						if ( !dl.equals( overlappings.getDocumentLink( i ) ) )
						{
							if ( validity == null )
							{
								validity = new DocumentValidity( document,
										(byte)2, null );
							}
							validity
									.invalidateField(
											"Type",
											(byte)2,
											application
													.getCaption(
															"Error",
															"This resource is allready in usage for this period" ) );
							// One foreign hit is enough, so the loop stops and the error is added
							// once.
							break;
						}
					}
				}
				else
				{
					if ( validity == null )
					{
						validity = new DocumentValidity( document, (byte)2,
								null );
					}
					validity
							.invalidateField(
									"Type",
									(byte)2,
									application
											.getCaption(
													"Error",
													"This resource is allready in usage for this period" ) );
				}
			}
		}
		// Callers get false here, but actionPerformed drops it; the stored validity carries the
		// outcome.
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
