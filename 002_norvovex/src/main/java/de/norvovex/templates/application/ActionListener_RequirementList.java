/*
 * Forwards every event to the template parent and overrides validityChecking to merge
 * DocumentValidator's result with the document's stored validity. The merge is written back and
 * false returned when it holds anything, else true.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_RequirementList extends DefaultTemplateActionListener
{

	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception
	{

		super.actionPerformed( actionEvent );
	}


	private boolean acceptChange( Document document )
	{

		DocumentValidity validity = null;
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}


	@Override
	public boolean validityChecking(
			ActionEvent actionEvent,
			Document document )
	{
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		acceptChange( document );
		if ( validity == null )
		{
			validity = document.getValidity();
		}
		else
		{
			// The stored validity is added into the validator's result, so earlier findings carry
			// over alongside the new ones.
			validity.add( document.getValidity() );
		}
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		return true;
	}

}
