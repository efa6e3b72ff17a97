package de.norvovex.workflow.workflows;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowContainer;

import java.util.Map;

/**
 * Decides whether a workflow config may be started on a document with the prepared start
 * arguments: the config must run a registered workflow class, and a class that works on a
 * document type only takes documents of that type.
 */
public class WorkflowConfigVerifierImpl implements WorkflowConfigVerifier {

    private final Document document;
    private final Map args;


    /**
     * The document may be null; the config is then accepted whenever its workflow class is
     * registered.
     */
    public WorkflowConfigVerifierImpl( Document document, Map args ) {
        this.document = document;
        this.args = args;
    }


    public boolean verify( WorkflowConfig config ) {
        WorkflowClass workflowClass =
            WorkflowContainer.getInstance().getWorkflowClassByName( config.getWorkflowName() );
        // A workflow name with no registered class rejects the config.
        if ( workflowClass == null ) {
            return false;
        }
        String documentType = workflowClass.getRelatedDocumentType();
        // A class without a related document type accepts every document; otherwise the types must
        // be equal.
        return documentType == null || document == null || documentType.equals( document.getType() );
    }
}
