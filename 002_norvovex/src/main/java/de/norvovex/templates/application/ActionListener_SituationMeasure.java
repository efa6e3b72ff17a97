/*
 * Adds nothing; all event handling comes from DefaultTemplateActionListener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class ActionListener_SituationMeasure extends DefaultTemplateActionListener
{

}
