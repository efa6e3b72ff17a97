/*
 * Rebuilds project-dependent rights for the document before every insert and update, and when
 * Project changes, by wrapping it in a DirectProjectDependant and calling createRights(true).
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

public class BackendListener_ToolingMonitoring extends DefaultTemplateActionListener {

	public void beforeUpdate (ActionEvent event, Document doc) throws Exception {
		DirectProjectDependant project = new DirectProjectDependant (doc);
		project.createRights (true);
	}
	
	public void beforeInsert (ActionEvent event, Document doc) throws Exception {
		DirectProjectDependant project = new DirectProjectDependant (doc);
		project.createRights (true);
	}
	
	public void onChange_Project (ActionEvent event, Document doc) throws Exception {
		// Does nothing while getState() returns 0; in that case the rights are left to
		// beforeInsert or beforeUpdate.
		if (doc.getState() != 0) {
			DirectProjectDependant project = new DirectProjectDependant (doc);
			project.createRights (true);
		}
	}
}
