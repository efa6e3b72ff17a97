package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Backend listener for QualiControlVisit-Documents
 */
public class BackendListener_QualiControlVisit
		extends
			DefaultTemplateActionListener{}
