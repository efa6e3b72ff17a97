/*
 * Keeps the access rights of this document type in line with its project: DirectProjectDependant
 * rebuilds them before every insert and update, and immediately when Project changes on a document
 * whose state is not 0.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

public class BackendListener_Refusal extends DefaultTemplateActionListener {

    public void beforeUpdate(ActionEvent e, Document document) throws Exception {
        new DirectProjectDependant(document).createRights(true);
    }

    public void beforeInsert(ActionEvent e, Document document) throws Exception {
        new DirectProjectDependant(document).createRights(true);
    }

    public void onChange_Project(ActionEvent e, Document document) throws Exception {
        if (document.getState() != 0) {
            new DirectProjectDependant(document).createRights(true);
        }
    }
}
