package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Anruf von einem Kunden.
 * <p>
 * Nach Auswahl des Kunden werden dessen Ansprechpartner geladen.
 */
@SuppressWarnings("serial")
public class
	ActionListener_Call
	extends DefaultViewActionListener {

	/**
	 * After a customer is chosen, the customer's contacts are loaded and the view is redrawn so
	 * they appear.
	 */
	public void 
		onConfirm_Customer(
			ActionEvent actionEvent,
			View view) {
		
		Customer.loadContacts(view);
		
		view.redisplay();
	}

}
