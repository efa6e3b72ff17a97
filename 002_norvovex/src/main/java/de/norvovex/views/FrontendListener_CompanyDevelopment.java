/*
 * Action listener for its view, with only the inherited handlers.
 */
package de.norvovex.views;

public class FrontendListener_CompanyDevelopment
	extends AbstractFrontendListener {

}
