/*
 * Measure view listener with no handlers of its own; its behaviour comes from
 * AbstractFrontendListener.
 */
package de.norvovex.views;

public class FrontendListener_Measure extends AbstractFrontendListener {
}
