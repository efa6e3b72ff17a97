package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Listener for TextPage.xml.
 * You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_TextPage extends DefaultTemplateActionListener
 * {
 * 
 * 	-- code --
 * 
 * }
 * </pre>
 */
public class BackendListener_TextPage extends DefaultTemplateActionListener {
	
	/**
	 * Left empty, so updates of text pages get no extra handling.
	 */
	public void beforeUpdate( ActionEvent actionEvent, Document job ) throws Exception {

	}
	
}
