/*
 * Reloads the customer contacts of a frame contract view whenever the customer is confirmed, the
 * view is created or the tab changes.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class FrontendListener_FrameContract extends DefaultViewActionListener {

	/**
	 * All three handlers make the same call, so the contacts follow the chosen customer from every
	 * entry point.
	 */
	public void onConfirm_Customer( ActionEvent actionEvent, View view ) {
		Customer.loadContacts( view );
	}


	public void afterViewCreation( ActionEvent actionEvent, View view ) {
		Customer.loadContacts( view );
	}


	public void afterTabChange( ActionEvent actionEvent, View view ) {
		Customer.loadContacts( view );
	}

}
