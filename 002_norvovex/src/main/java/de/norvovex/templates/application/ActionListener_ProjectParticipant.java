/*
 * Grants project-dependent rights on a participant record before it is first stored and before
 * each update, by wrapping it in DirectProjectDependant and calling createRights with true; both
 * hooks do the same.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectParticipant extends DefaultTemplateActionListener {

    public void beforeUpdate(ActionEvent e, Document document) throws Exception {
        DirectProjectDependant pdDoc = new DirectProjectDependant(document);
        pdDoc.createRights(true);
    }

    public void beforeInsert(ActionEvent e, Document document) throws Exception {
        DirectProjectDependant pdDoc = new DirectProjectDependant(document);
        pdDoc.createRights(true);
    }

}
