/*
 * Keeps the access rights of a request-and-offer document in line with its project, rebuilding
 * them through RequestAndOffer before each insert and update, and on a Project change when the
 * state is not 0.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.RequestAndOffer;

import java.awt.event.ActionEvent;

public class BackendListener_RequestAndOffer extends DefaultTemplateActionListener {
    public void beforeUpdate(ActionEvent e, Document document) throws Exception {
        new RequestAndOffer(document).createRights(true);
    }

    public void beforeInsert(ActionEvent e, Document document) throws Exception {
        new RequestAndOffer(document).createRights(true);
    }

    public void onChange_Project(ActionEvent e, Document document) throws Exception {
        if (document.getState() != 0) {
            new RequestAndOffer(document).createRights(true);
        }
    }

}
