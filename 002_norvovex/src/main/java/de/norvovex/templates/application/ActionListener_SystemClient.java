/*
 * Takes over ClientTemplateActions behaviour unchanged, adding only a no-argument constructor.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.multiclient.actions.ClientTemplateActions;

public class ActionListener_SystemClient
	extends ClientTemplateActions {

	public ActionListener_SystemClient() {
		super();
	}

}
