package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

/**
 * Listener for SplitUpProjectCategory.xml. You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_SplitUpProjectCategory extends
 *         DefaultTemplateActionListener {
 * 	-- code --
 * }
 * </pre>
 */
public class BackendListener_SplitUpProjectCategory extends
		DefaultTemplateActionListener {
	
	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		// Adds nothing to the default handling. This override can be removed or extended without
		// changing behaviour.
		super.actionPerformed( actionEvent );
	}
	
}
