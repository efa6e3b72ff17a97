// Stand-in for the platform's com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException
// (the platform is not available here): a record cannot be matched to a document.
package com.cyteto.v20.document.mapping.keyMapper;

public class TemplateKeyMappingException extends Exception {

   private static final long serialVersionUID = 1L;

   public TemplateKeyMappingException( String message ) {
      super( message );
   }

}
