/*
 * Backend listener for QSDocument documents; its one override passes each action event unchanged
 * to the default template listener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

/**
 * Backend listener for QSDocument-Documents
 */
public class BackendListener_QSDocument
		extends
			DefaultTemplateActionListener{

	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		super.actionPerformed( e );
	}

}
