package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Backend listener for RebateTurnover-Documents
 */
public class BackendListener_RebateTurnover
		extends
			DefaultTemplateActionListener{

	/**
	 * This action may be performed by the component.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		// Delegates unchanged to the default listener behaviour.
		super.actionPerformed( e );
	}

	/**
	 * This action is performed after a document is finished creating.
	 */
	public void afterCreate(ActionEvent actionEvent,Document document) throws Exception{
	}

}
