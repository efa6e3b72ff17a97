package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_Dummy
 * 
 * The class BackendListener_Dummy is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Dummy
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so documents of this kind run only the default behaviour with
	 * nothing extra.
	 */
	public BackendListener_Dummy() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
