/*
 * Keeps two date fields in step with the ActiveTooling flag when it changes. Turning the flag on
 * sets ActivationDate to the application's current time and clears RetirementDate to an empty date
 * value; turning it off does the reverse.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class BackendListener_ToolingMasterData extends DefaultTemplateActionListener {
	

	public void onChange_ActiveTooling(ActionEvent event, Document doc) throws Exception {
		
		Application app = doc.getApplication();
		
		if (doc.booleanValue("ActiveTooling")) {
			// Each date is written only when doc.hasValue is true for that field.
			if (doc.hasValue("ActivationDate")) {
				doc.setValue ("ActivationDate", app.now());
			}
			if (doc.hasValue("RetirementDate")) {
				doc.setValue ("RetirementDate", new Value(Value.TYPE_DATE));
			}
		} else {
			if (doc.hasValue("ActivationDate")) {
				doc.setValue ("ActivationDate", new Value(Value.TYPE_DATE));
			}
			if (doc.hasValue("RetirementDate")) {
				doc.setValue ("RetirementDate", app.now());
			}			
		}
	}
	
}
