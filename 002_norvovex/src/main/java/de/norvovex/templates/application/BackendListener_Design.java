package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_Design
 * 
 * The class BackendListener_Design is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Design
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so design documents run only the default behaviour with nothing
	 * extra.
	 */
	public BackendListener_Design() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
