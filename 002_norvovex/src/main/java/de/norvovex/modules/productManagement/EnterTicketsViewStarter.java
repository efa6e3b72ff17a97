/*
 * Starts ticket entry. When the client has a custom NewDocument layout for Default Ticket, a new
 * Ticket document is shown directly, and any show error is displayed rather than thrown. Otherwise
 * the EnterTicketsView form is opened.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.LayoutManager;

public class EnterTicketsViewStarter extends GeneralAction {

    @Override
    public void perform(Object source) {
        LayoutManager layoutManager = LayoutManager.getInstance(application);
        if (layoutManager.hasCustomLayout(application.getClientId(), "Default", "Ticket", "NewDocument")) {
            Document ticket = application.create("Default", "Ticket");
            try {
                application.show(ticket);
            } catch (ApplicationException ex) {
                application.show(ex);
            }
        } else {
            application.showView(new EnterTicketsView(application));
        }
    }

}
