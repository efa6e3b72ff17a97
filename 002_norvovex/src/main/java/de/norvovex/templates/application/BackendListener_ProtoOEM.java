package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Backend listener for ProtoOEM documents
 */
public class BackendListener_ProtoOEM
		extends
			DefaultTemplateActionListener{}
