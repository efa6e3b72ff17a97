/*
 * Before each insert and update it first sets the OK fields through SFGMDocumentUtils and then
 * rebuilds access rights from the project through DirectProjectDependant. A Project change
 * rebuilds the rights at once, but only when the document's state is not 0. The OK fields are not
 * touched on a Project change.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.util.SFGMDocumentUtils;
import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

public class BackendListener_SFGMDocument extends DefaultTemplateActionListener {

    public void beforeUpdate(ActionEvent e, Document document) throws Exception {
        // setOkFields runs before the rights are rebuilt, in the same order on update and insert.
        final SFGMDocumentUtils docUtils = new SFGMDocumentUtils(document);
        docUtils.setOkFields();

        new DirectProjectDependant(document).createRights(true);
    }

    public void beforeInsert(ActionEvent e, Document document) throws Exception {
        final SFGMDocumentUtils docUtils = new SFGMDocumentUtils(document);
        docUtils.setOkFields();

        new DirectProjectDependant(document).createRights(true);
    }

    public void onChange_Project(ActionEvent e, Document document) throws Exception {
        if (document.getState() != 0) {
            new DirectProjectDependant(document).createRights(true);
        }
    }

}
