/*
 * Reloads the contact list through Customer.loadContacts and redisplays the view whenever it is
 * created, a tab changes, or the Customer field is confirmed.
 */
package de.norvovex.views;

import com.cyteto.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class FrontendListener_SupplierEvaluation extends AbstractFrontendListener {

    public void onConfirm_Customer(ActionEvent actionEvent, View aView) {

        Customer.loadContacts(aView);
        aView.redisplay();
    }

    public void afterTabChange(ActionEvent actionEvent, View aDialog) {

        Customer.loadContacts(aDialog);
        aDialog.redisplay();
    }
    
    public void afterViewCreation(ActionEvent actionEvent, View aView) {

        Customer.loadContacts(aView);
        aView.redisplay();
    }
}
