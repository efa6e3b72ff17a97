package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_Development
 * 
 * The class BackendListener_Development is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Development
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so development documents run only the default behaviour with
	 * nothing extra.
	 */
	public BackendListener_Development() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
