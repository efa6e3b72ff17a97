/*
 * Adds nothing to the behavior inherited from DefaultTemplateActionListener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_ToolingSheet extends DefaultTemplateActionListener {
}
