/*
 * Template action listener whose only hook, afterCreate, has an empty body; every other event is
 * left to DefaultTemplateActionListener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_ProtocolEntry extends DefaultTemplateActionListener
{

	public void afterCreate( ActionEvent actionEvent, Document project )
			throws Exception
	{
	}

}
