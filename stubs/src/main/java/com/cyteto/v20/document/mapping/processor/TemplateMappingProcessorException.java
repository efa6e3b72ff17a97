// Stand-in for the platform's
// com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException (the platform is not
// available here): a type has no mapping.
package com.cyteto.v20.document.mapping.processor;

public class TemplateMappingProcessorException extends Exception {

   private static final long serialVersionUID = 1L;

   public TemplateMappingProcessorException( String message ) {
      super( message );
   }

}
