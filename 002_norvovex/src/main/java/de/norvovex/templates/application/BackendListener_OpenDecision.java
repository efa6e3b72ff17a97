/*
 * Copies a chosen decision's description into the Answer field of the project issue it links to
 * whenever its SelectedDecision value changes, and stamps the decision with the current time. If
 * the decision is not selected, the issue's answer is overwritten with an empty string.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Set values for attributes from templates / backgrounds.
 */
@SuppressWarnings("unused")
public class BackendListener_OpenDecision
	extends DefaultTemplateActionListener
{
	public void onChange_SelectedDecision( ActionEvent event , Document decision)
	{
		Application application = decision.getApplication();
		Document issue = null;
		String description = "";
		// Here we have established correct templates
		if ( decision.hasValue( "SelectedDecision" ) && decision.hasValue( "ProjectIssue" ) ) {
			// A null link ends the handler before any document is loaded or saved.
			if (decision.getValue("ProjectIssue").isNull()) {
				return;
			}
			try {
				DocumentLink linkIssue = decision.documentLinkValue("ProjectIssue");
				issue = application.getDocument(linkIssue);
				if ( issue.hasValue( "Answer" ) ) {
					// When SelectedDecision is false, description stays empty, so the issue's
					// Answer is cleared below.
					if (decision.booleanValue( "SelectedDecision" )){
						if (decision.hasValue( "Description" )){
							description = decision.getValue( "Description" ).toString();
							if (decision.hasValue( "DecisionDateTime" )) {
								DateTime decDate = application.now();
								decision.setValue( "DecisionDateTime" , decDate );
							}
						}
					}
					// The decision is saved first, so its new date is stored even if saving the
					// issue below throws.
					decision.save(true);
					// Store the description as the answer of the issue
					issue.setValue( "Answer" , description );
					issue.save(true);
				}
			} catch(AccessException ex) {
				// Access, datastore and application failures are only logged, and the handler
				// returns normally.
				application.log(ex);
			} catch(DatastoreException ex) {
				application.log(ex);
			} catch(ApplicationException ex) {
				application.log(ex);
			}
		}
	}
}
