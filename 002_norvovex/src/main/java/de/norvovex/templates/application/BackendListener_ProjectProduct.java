package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProjectProduct</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_ProjectProduct extends DefaultTemplateActionListener {

	/**
	 * Updates the document access rights when the project changes, since
	 * the project determines the access rights of the document.
	 */
	public void onChange_Project( ActionEvent event, Document document ) throws Exception
	{
		// An empty or unresolvable Project link leaves the existing rights unchanged.
		if ( !document.getValue( "Project" ).isNull() ) {
			Document project = document.followLink( "Project", false );
			if ( project != null )
				new DirectProjectDependant( document ).createRights( false );
		}
	}


	/**
	 * Validates the document and stores the result in the document.
	 *
	 * @return true if the document is valid, false otherwise.
	 */
	public boolean validityChecking( ActionEvent event, Document document )
	{
		// The result is unused. This call has no effect on validation.
		document.getApplication();


		// check document.
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );

		// Any earlier validity is cleared before merging, so only this run's result is stored.
		document.setValidity( null );

		if ( validity == null ) {
			validity = document.getValidity();
		} else {
			validity.add( document.getValidity() );
		}



		if ( validity != null ) {
			document.setValidity( validity );

			return false;
		} else return true;
	}
}
