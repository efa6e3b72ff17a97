package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Listener for SupplierEvaluation.xml.
 * You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_SupplierEvaluation extends DefaultTemplateActionListener
 * {
 * 
 * 	-- code --
 * 
 * }
 * </pre>
 */
public class BackendListener_SupplierEvaluation extends DefaultTemplateActionListener {
	
}
