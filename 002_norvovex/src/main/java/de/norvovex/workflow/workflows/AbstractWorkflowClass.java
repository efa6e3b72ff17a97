/*
 * Narrows the framework's workflow base class to a constructor that only passes a voter resolver
 * through, adding no behaviour.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.workflow.VoterResolver;

/**
 * Common base class for workflow classes.
 */

public abstract class AbstractWorkflowClass
    extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {
    
    public AbstractWorkflowClass( VoterResolver voterResolver ) {
        
        super( voterResolver );
    }


	
	
}
