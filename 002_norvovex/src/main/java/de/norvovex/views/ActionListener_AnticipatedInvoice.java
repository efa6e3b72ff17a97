/*
 * Handles an action by casting its source to a View and reading that view's application and
 * document, without using either result.
 */
package de.norvovex.views;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_AnticipatedInvoice implements ExtendedActionListener {

    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        View view = (View) actionEvent.getSource();
        view.getApplication();
        view.getDocument();
    }

}
