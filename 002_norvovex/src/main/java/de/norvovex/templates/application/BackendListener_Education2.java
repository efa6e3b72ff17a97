package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_Education2
 * 
 * The class BackendListener_Education2 is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_Education2
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so documents of this kind run only the default behaviour with
	 * nothing extra.
	 */
	public BackendListener_Education2() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
