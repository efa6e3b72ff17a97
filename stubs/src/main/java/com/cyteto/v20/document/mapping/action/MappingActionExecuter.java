// Stand-in for the platform's com.cyteto.v20.document.mapping.action.MappingActionExecuter (the
// platform is not available here): one mapping step between a record and a default document.
package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

public interface MappingActionExecuter {

   /** The default document the step wrote, null where it changed nothing. */
   public Document execute() throws TemplateMappingProcessorException;

}
