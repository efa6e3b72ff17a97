package de.norvovex.views;

/**
 * The listener class for the SalesPartner document.
 */
public class FrontendListener_SalesPartner extends AbstractFrontendListener {

}
