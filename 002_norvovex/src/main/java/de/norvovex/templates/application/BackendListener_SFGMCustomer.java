/*
 * Uses the default template behaviour unchanged for this document type.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_SFGMCustomer extends DefaultTemplateActionListener {
}
