/*
 * Checks a workflow configuration document by loading every link in its TransitionWorkflows
 * collection. One warning is marked on that field if any linked document is not a project
 * workflow.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectWorkflow.ProjectWorkflowManager;

import java.awt.event.ActionEvent;

public class BackendListener_ProjectWorkflowConfig extends DefaultTemplateActionListener {

	@Override
    public boolean validityChecking(ActionEvent e, Document doc) {
        super.validityChecking(e, doc);

        try {
            Application app = doc.getApplication();
            // A flag rather than marking inside the loop, so the warning is set once even when
            // several links fail.
            boolean noProject = false;
            for (Value value : doc.collectionValue("TransitionWorkflows")) {
                Document linkedWorkflow = app.load(value.documentLinkValue());
                if (!ProjectWorkflowManager.isProjectWorkflow(linkedWorkflow)) {
                    noProject = true;
                }
            }
            if (noProject) {
                doc.markWarning("TransitionWorkflows", ProjectWorkflowManager.WARNING_NO_PROJECT_WORKFLOW);
            }
        } catch (Exception ex) {
            // An error, such as a link that cannot be loaded, goes to BSM.fatal, and any links
            // after it are not checked.
            BSM.fatal(ex, "Unspecified error in project transition");
        }
        return doc.isValid();
    }

}
