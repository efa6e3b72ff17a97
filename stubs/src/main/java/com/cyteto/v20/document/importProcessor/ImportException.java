// Stand-in for the platform's com.cyteto.v20.document.importProcessor.ImportException (the platform
// is not available here): an import failed or reported errors.
package com.cyteto.v20.document.importProcessor;

public class ImportException extends Exception {

   private static final long serialVersionUID = 1L;

   public ImportException( String message ) {
      super( message );
   }

}
