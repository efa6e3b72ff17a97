/*
 * Registers a listener that keeps the default template action behaviour unchanged.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_CareerInternal extends
    DefaultTemplateActionListener {

}
