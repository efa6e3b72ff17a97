/*
 * Uses the default action listener behaviour without adding any handling.
 */
package de.norvovex.templates.application;

public class ActionListener_DaimlerBDE extends DefaultActionListener {

}
