package de.norvovex.views;

/**
 * FrontendListener for the autostart document.
 *
 */
public class FrontendListener_Autostart extends AbstractFrontendListener {
}
