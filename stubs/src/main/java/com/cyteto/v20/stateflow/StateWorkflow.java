// Stand-in for the platform's generic state workflow com.cyteto.v20.stateflow.StateWorkflow (the platform
// is not available here): a workflow class the product registers beside its own workflows; it moves a
// document along the states of a state flow by ballots.
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.base.AbstractWorkflowClass;

public class StateWorkflow extends AbstractWorkflowClass {

   public StateWorkflow( Application application ) {
      super( application.getComponentOfType( VoterResolver.class ), application, "StateWorkflow" );
   }

}
