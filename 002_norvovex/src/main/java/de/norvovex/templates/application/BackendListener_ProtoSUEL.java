package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Backend listener for ProtoSUEL-Documents
 */
public class BackendListener_ProtoSUEL
		extends
			DefaultTemplateActionListener{}
