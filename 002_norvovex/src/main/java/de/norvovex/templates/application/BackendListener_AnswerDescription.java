package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Backend listener for answer descriptions; uses only the inherited handling.
 */
public class BackendListener_AnswerDescription extends
    DefaultTemplateActionListener {

}
