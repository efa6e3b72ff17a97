/*
 * On ValidityChecking runs DocumentValidator on the document, merges the result with the
 * document's current validity and stores it back, returning false when any validity results;
 * AfterCreate and AcceptChange leave the document unchanged.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_ReleaseVersion implements ExtendedActionListener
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
		else if ( e.getActionCommand().equals( "AcceptChange" ) )
		{
			acceptChange( document );
		}
	}


	protected boolean valid( com.cyteto.v20.document.Document document )
	{
		document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		com.cyteto.v20.document.DocumentValidity validity =
				validator.validate( document );
		acceptChange( document );
		// Without validator findings the stored validity is used alone; if that is null too,
		// nothing is set and the document counts as valid.
		if ( validity == null )
		{
			validity = document.getValidity();
		}
		else
		{
			validity.add( document.getValidity() );
		}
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

}
