/*
 * After a document is inserted or updated, shows an info dialog asking that condition changes be
 * sent to the software vendor. It acts only in a servlet application, only when the session-scoped
 * recurring-message check reports the key as not yet seen, and only when the current view shows a
 * document with the same keys.
 */
package de.norvovex.templates.conditions;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.RecurringMessages;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.ServletApplication;

import java.awt.event.ActionEvent;

public class ActionListener_ConditionConfig extends DefaultTemplateActionListener {
	
	public void afterInsert(	ActionEvent actionEvent,
							Document document ) {
		showInfo( document );
	}

	public void afterUpdate(	ActionEvent actionEvent,
							Document document ) {
		showInfo( document );
	}
	
	private void showInfo( Document document ) {
		Application application = document.getApplication();
		if( application instanceof ServletApplication ) {
			RecurringMessages messages = application.getComponentOfType( RecurringMessages.class );
			if( ! messages.wasSeenInSession( "SEND_CONDITION_CHANGES_TO_VENDOR", true ) )
				if( application.getCurrentView().getDocument().equalKeys( document ) ) {
					application.getCurrentView().showInfo( 
						"Condition", 
						"Please send changes to conditions to the software vendor for version management" );
				}
		}
	}

}
