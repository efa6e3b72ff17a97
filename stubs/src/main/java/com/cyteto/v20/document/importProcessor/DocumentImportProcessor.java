// Stand-in for the platform's com.cyteto.v20.document.importProcessor.DocumentImportProcessor (the
// platform is not available here): one run of an import.
package com.cyteto.v20.document.importProcessor;

public interface DocumentImportProcessor {

   public void execute() throws ImportException;

}
