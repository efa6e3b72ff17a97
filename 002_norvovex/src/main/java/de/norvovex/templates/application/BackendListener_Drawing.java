package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * de.norvovex.templates.application.BackendListener_Drawing
 * 
 * The class BackendListener_Drawing is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Drawing
	extends DefaultTemplateActionListener {


	public BackendListener_Drawing() {
	}

	/* !-SYNCHRO-CUT */
	
	
	public void beforeUpdate(ActionEvent ev, Document doc) throws Exception {
		// The rights that depend on the project are rebuilt on every update and insert, so they
		// follow the linked project.
		new DirectProjectDependant(doc).createRights(true);
	}
	
	public void beforeInsert(ActionEvent ev, Document doc) throws Exception {
		new DirectProjectDependant(doc).createRights(true);
	}
	
	public void onChange_Project(ActionEvent ev, Document doc) throws Exception {
		// A state of 0 skips the rebuild, and beforeInsert and beforeUpdate still cover the save.
		if (doc.getState() != 0)
			new DirectProjectDependant(doc).createRights(true);
	}
	

}
