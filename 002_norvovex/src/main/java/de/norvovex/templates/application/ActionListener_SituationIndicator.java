/*
 * Adds nothing; all event handling comes from DefaultActionListener.
 */
package de.norvovex.templates.application;

public class ActionListener_SituationIndicator extends DefaultActionListener
{

}
