/*
 * Rebuilds access rights before each insert and update through LinkProjectDependant, using the
 * Pattern link field of the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.LinkProjectDependant;

import java.awt.event.ActionEvent;

public class BackendListener_ServiceCenter extends DefaultTemplateActionListener {

    public void beforeUpdate(ActionEvent e, Document document) throws Exception {
        new LinkProjectDependant(document, "Pattern").createRights(true);
    }

    public void beforeInsert(ActionEvent e, Document document) throws Exception {
        new LinkProjectDependant(document, "Pattern").createRights(true);
    }
}
