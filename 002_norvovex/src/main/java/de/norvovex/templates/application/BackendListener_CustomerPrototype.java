package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_CustomerPrototype
 * 
 * The class BackendListener_CustomerPrototype is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_CustomerPrototype
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so customer prototype documents run only the default behaviour.
	 */
	public BackendListener_CustomerPrototype() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
