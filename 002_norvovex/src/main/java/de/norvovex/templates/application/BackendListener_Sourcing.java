package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Listener for Sourcing.xml.
 * You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_Sourcing extends DefaultTemplateActionListener
 * {
 * 
 * 	-- code --
 * 
 * }
 * </pre>
 */
public class BackendListener_Sourcing extends DefaultTemplateActionListener {
	
}
