/*
 * Gives generic workflows a read-only project issue field. The constructor copies the ProjectIssue
 * field of the OpenDecision template, disables it and registers it as genericDocument, shown in
 * the ballot view and in both messages.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;

/**
 * A base class for generic workflows holding a project issue field
 */

public abstract class AbstractProjectIssueWorkflow
    extends com.cyteto.v20.workflow.base.GenericWorkflow {
    
    public AbstractProjectIssueWorkflow( Application application ) {

        super( application );

        SimpleDocumentField documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "OpenDecision" ).getField( "ProjectIssue" ) );
        
        // Turning Enabled off keeps voters from changing the linked issue.
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        
        SimpleWorkflowField workflowField = new SimpleWorkflowField(
            "genericDocument", documentField );
        
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        
        workflowProperties.addField( workflowField );
    }
}
