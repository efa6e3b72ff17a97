/*
 * Sets Date to the application's local current time when a document is created. When Travel
 * changes, it copies the Employee link from the linked Travel document onto this one.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.awt.event.ActionEvent;

public class BackendListener_TravelChangeRequest extends DefaultTemplateActionListener {
	
	public void actionPerformed (ActionEvent event) throws Exception {
		super.actionPerformed(event);
	}
	
	public void afterCreate (ActionEvent event, Document doc) throws Exception {
		Application application = doc.getApplication();
		doc.setValue ("Date", application.getLocalTime().now());

	}
	
	public void onChange_Travel (ActionEvent event, Document doc) throws Exception {
		// followLink resolves the Travel field to its document, whose Employee link is then copied
		// unchanged onto this document's Employee field.
		Document travel = doc.followLink ("Travel");
		DocumentLink employee = travel.documentLinkValue("Employee");
		doc.setValue ("Employee", employee);
	}
}
