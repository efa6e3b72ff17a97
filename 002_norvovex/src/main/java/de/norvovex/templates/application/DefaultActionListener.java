package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Default action listener
 *
 */
public class DefaultActionListener extends DefaultTemplateActionListener {

}
