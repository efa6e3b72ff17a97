/*
 * Starts a new "Employee" document from the open candidate and shows it to the user.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Candidate extends AbstractFrontendListener{

	private static final long serialVersionUID = 1L;

	public void createEmployee(ActionEvent actionEvent, View view )
	throws Exception{

		Application application = view.getApplication();

		Document candidate = view.getDocument();

		// The new document is created through the candidate, and it is only shown here, not saved.
		Document employee = candidate.createNew( "Employee" );

		application.show( employee );


	}

}
