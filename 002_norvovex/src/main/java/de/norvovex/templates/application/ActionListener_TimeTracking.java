/*
 * Declares a template action listener that adds nothing to its inherited behaviour.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class ActionListener_TimeTracking 
	extends DefaultTemplateActionListener {
}
