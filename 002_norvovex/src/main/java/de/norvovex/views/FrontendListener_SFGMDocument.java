/*
 * Listener that adds nothing of its own to AbstractFrontendListener.
 */
package de.norvovex.views;

public class FrontendListener_SFGMDocument extends AbstractFrontendListener {
}
