package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_Installation
 * 
 * The class BackendListener_Installation is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Installation
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so installation documents run only the default behaviour with
	 * nothing extra.
	 */
	public BackendListener_Installation() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
