/*
 * Dispatches document events by their action command. Before an update, a ReleaseHead with no
 * Customer takes the Customer of its first linked project. On validity checking, validator
 * findings are merged with the document's own validity, and a Name already used by another
 * ReleaseHead is flagged. actionPerformed drops the boolean results of valid and acceptChange, so
 * findings reach the framework only through setValidity.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class ActionListener_ReleaseHead implements ExtendedActionListener
{

	public void actionPerformed( ActionEvent e ) throws Exception
	{

		Document document = (Document)e.getSource();
		// Commands are matched by exact string; AfterCreate and any unknown command leave the
		// document unchanged.
		if ( e.getActionCommand().equals( "AfterCreate" ) )
		{}
		else if ( e.getActionCommand().equals( "BeforeUpdate" ) )
		{
			if ( document.hasValue( "Customer" ) &&
					document.hasValue( "Contact" ) )
			{
				// Only an empty Customer is filled, and only from the first entry of Projects.
				if ( document.getValue( "Customer" ).isNull() &&
						document.collectionValue( "Projects" ).size() > 0 )
				{
					Application application = document.getApplication();
					ValueList projects =
							document.collectionValue( "Projects" );
					DocumentLink projectLink =
							projects.get( 0 ).documentLinkValue();
					Document project = null;
					// If the project cannot be loaded, the exception goes to handleException,
					// project stays null and Customer keeps its empty value.
					try
					{
						project = application.getDocument( projectLink );
					}
					catch( AccessException ex )
					{
						application.handleException( ex );
					}
					catch( DatastoreException ex )
					{
						application.handleException( ex );
					}
					if ( project != null && !project.getValue( "Customer" ).isNull() )
					{
						document.setValue( "Customer",
							project.getValue( "Customer" ) );
					}

				}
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
	}


	protected boolean valid( com.cyteto.v20.document.Document document )
	{
		DocumentValidator validator = new DocumentValidator();
		com.cyteto.v20.document.DocumentValidity validity =
				validator.validate( document );
		acceptChange( document );
		if ( validity == null )
		{
			validity = document.getValidity();
		}
		else
		{
			validity.add( document.getValidity() );
		}
		validity = validName( validity, document );
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}


	protected boolean acceptChange( com.cyteto.v20.document.Document document )
	{
		DocumentValidity validity = null;
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}


	private DocumentValidity validName(
			DocumentValidity validity, Document document )
	{
		Application application = document.getApplication();
		// Access control is off so names on documents hidden from the user still clash; excluding
		// the document's own Id lets an unchanged name pass on a later update.
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "ReleaseHead" );
		q.add( Query.exp(
			"Name", "==", document.getValue( "Name" ) ) );
		q.add( Query.exp(
			"Id", "!=", document.getValue( "Id" ) ) );
		if ( application.perform( q ).getDocumentCount() > 0 )
		{
			return invalidate( document,
				validity, application, "Name",
				new LocalizedString( "Validity", "not Unique" ) );
		}
		return validity;
	}


	private DocumentValidity invalidate(
			Document document,
			DocumentValidity validity, Application application,
			String field, LocalizedString message )
	{
		// With no earlier findings a new validity is made for the document; otherwise the field
		// error is added to the existing one and earlier entries stay.
		if ( validity == null )
		{
			validity = new DocumentValidity( document, (byte)0, null );
		}
		validity.invalidateField( field, (byte)2, message );
		return validity;
	}

}
