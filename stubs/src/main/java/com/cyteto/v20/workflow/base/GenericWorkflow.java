// Stand-in for the platform's generic workflow (a ballot on a document with no further actions), written from
// the application's subclasses.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.VoterResolver;

public class GenericWorkflow extends AbstractWorkflowClass
{
   public GenericWorkflow( Application application )
   {
      super( application.getComponentOfType( VoterResolver.class ), application, null );
   }
}
