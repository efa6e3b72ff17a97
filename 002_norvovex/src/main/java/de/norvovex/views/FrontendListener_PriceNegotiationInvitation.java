/*
 * Listener for price negotiation invitation views with no actions of its own.
 */
package de.norvovex.views;

public class FrontendListener_PriceNegotiationInvitation extends AbstractFrontendListener {

}
