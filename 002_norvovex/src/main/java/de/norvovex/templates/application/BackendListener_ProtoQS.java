package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Backend listener for ProtoQS-Documents
 */
public class BackendListener_ProtoQS
		extends
			DefaultTemplateActionListener{}
