/*
 * Template action listener adding nothing to the inherited DefaultTemplateActionListener
 * behaviour.
 */
package de.norvovex.templates.workflow;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_StateChange  extends DefaultTemplateActionListener {
	
}
