/*
 * Rebuilds project-dependent rights on a QualityReclamation document before every insert and
 * update, and when its Project link changes on a document whose state is not 0, each time through
 * DirectProjectDependant.createRights(true).
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Backend listener for QualityReclamation-Documents
 */
public class BackendListener_QualityReclamation
		extends
			DefaultTemplateActionListener{
	
	public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception {
		new DirectProjectDependant(document).createRights(true);
	}
	
	public void beforeInsert(ActionEvent actionEvent, Document document) throws Exception {
		new DirectProjectDependant(document).createRights(true);
	}
	
	public void onChange_Project(ActionEvent actionEvent, Document document) throws Exception {

		// Documents in state 0 skip this; the before-insert and before-update hooks still call
		// createRights for them.
		if (document.getState() != 0) {
			new DirectProjectDependant(document).createRights(true);
		}

	}


}
