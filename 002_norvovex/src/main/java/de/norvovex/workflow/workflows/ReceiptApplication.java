/*
 * Runs a document confirmation workflow for receipts, whose related document is held in the field
 * "document". hasStarted treats it as started when the receipt's DocumentChecked status is
 * CHECKING or CHECKED_AND_CONFIRMED.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.pmkernel2.constants.DocumentStatus;

import java.util.Map;

public class ReceiptApplication extends DocumentConfirmation {
  public ReceiptApplication( Application application ) {
    super( application, "Receipt" );
  }

  /**
   * Name of the field which stores the document in question...
   */
  @Override
  protected String getRelatedDocumentFieldName() {
    return "document";
  }
  
  @Override
  public boolean hasStarted( Application application, Map < String, Object> argsMap ) {
    try {
      // Access control is turned off on the link before loading, so the status check does not
      // depend on the caller's rights to the receipt.
      DocumentLink link = ( DocumentLink ) argsMap.get("document");
      link.setAccessControl(false);
      Document document = application.getDocument( link );
      try {
        // A ClassNotFoundException here means the stored status could not be resolved and counts
        // as not started. Any other failure, such as a missing link or document, is logged and
        // also yields false.
        DocumentStatus documentStatus = DocumentStatus.forName( document.stringValue( "DocumentChecked" ) );
        // started while being checked or once checked and confirmed
        return (    documentStatus == DocumentStatus.CHECKING
                 || documentStatus == DocumentStatus.CHECKED_AND_CONFIRMED );
      } catch ( ClassNotFoundException ex ) {
        // not there...
        return false;
      }
    } catch ( Exception ex ) {
      application.log( ex );
      return false;
    }
  }
}
