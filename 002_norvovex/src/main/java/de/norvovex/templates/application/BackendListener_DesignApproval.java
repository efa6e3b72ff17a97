package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * de.norvovex.templates.application.BackendListener_DesignApproval
 * 
 * The class BackendListener_DesignApproval is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_DesignApproval
	extends DefaultTemplateActionListener {


	/**
	 * This is an empty listener, so design approval documents run only the default behaviour.
	 */
	public BackendListener_DesignApproval() {
	}

	/* !-SYNCHRO-CUT */
	
	
}
