/*
 * Validates a transition document and marks a warning on its TransitionWorkflow field when the
 * linked document is not a project workflow.
 */
package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.projectWorkflow.ProjectWorkflowManager;

import java.awt.event.ActionEvent;

public class BackendListener_ProjectTransition extends DefaultTemplateActionListener {


    /**
     * Executes the validity checks of the base listener, then checks whether the
     * linked workflow is a <em>project</em> workflow.
     */
    @Override
    public boolean validityChecking(ActionEvent e, Document doc) {
        // The base result is ignored, and only doc.isValid() is returned at the end.
        super.validityChecking(e, doc);

        try {
            Document linkedWorkflow = doc.followLink("TransitionWorkflow", false);

            if (!ProjectWorkflowManager.isProjectWorkflow(linkedWorkflow)) {
                doc.markWarning("TransitionWorkflow", ProjectWorkflowManager.WARNING_NO_PROJECT_WORKFLOW);
            }
        } catch (Exception ex) {
            // Any failure, including following the link, is reported through BSM.fatal, and
            // validation still returns.
            BSM.fatal(ex, "Unspecified error in project transition");
        }
        return doc.isValid();
    }

}
