/*
 * Inherits all view behaviour from DefaultViewActionListener without overriding anything.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_ProjectWorkflowConfig extends DefaultViewActionListener {



}
