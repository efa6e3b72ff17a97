package de.norvovex.templates.sync;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Relies on the default listener behaviour; creation needs no extra handling.
 */
public class BackendListener_SyncInfo extends DefaultTemplateActionListener {

	/* *****************************************************************************************************************
	 * 
	 * The document has been created. Nothing to do here.
	 * 
	 * @param	event				Triggered event
	 * @param	doc					Affected document
	 * *****************************************************************************************************************/
	public void afterCreate( ActionEvent event, Document doc ) throws Exception {
	}
}
