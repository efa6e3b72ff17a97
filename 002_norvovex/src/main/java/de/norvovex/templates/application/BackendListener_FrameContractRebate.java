package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * de.norvovex.templates.application.BackendListener_FrameContractRebate
 * 
 * The class BackendListener_FrameContractRebate is an action listener of an entity
 * document. It enables you to implement small business methods applied on entity
 * documents with large business logic.
 */
@SuppressWarnings("unused") 
public class BackendListener_FrameContractRebate
	extends DefaultTemplateActionListener {


	/**
	 * This listener only delegates to its superclass, and its creation hook does nothing.
	 */
	public BackendListener_FrameContractRebate() {
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) throws Exception {
		// This method is called before doing/calling any ui action, see ev moreover.
		super.actionPerformed(ev);

	}

	/**
	 * This hook is empty, so a newly created frame contract rebate keeps its default values and
	 * nothing is added.
	 */
	public void afterCreate(ActionEvent ev, Document doc)
		throws Exception {
	}
}
