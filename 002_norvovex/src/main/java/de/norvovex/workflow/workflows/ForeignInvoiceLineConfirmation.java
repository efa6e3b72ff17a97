package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.pmkernel2.constants.DocumentStatus;

import java.util.Map;

/**
 * Confirmation workflow for a foreign invoice line, stored in the workflow variable
 * "foreignInvoiceLine".
 */
public class ForeignInvoiceLineConfirmation extends DocumentConfirmation {

	public ForeignInvoiceLineConfirmation(Application application) {
		super(application, "ForeignInvoiceLine");
	}
	
	@Override
	protected String getRelatedDocumentFieldName() {
        // Must equal the variable name registered in the DocumentConfirmation constructor for
        // "ForeignInvoiceLine".
        return "foreignInvoiceLine";
    }
	  /**
     * Tests, if the workflow for this foreign invoice line has been started, (in this case the
     * document's check state is "CHECKING" or "CHECKED_AND_CONFIRMED").
     * 
     * @param application The application
     * @param argsMap A map of arguments, used for the workflow
     * @return  true, if the workflow has started.
     */
    @Override
	public boolean hasStarted(
            Application application, 
            Map<String, Object> argsMap ) {

		try {
            // A missing key makes setAccessControl throw; the outer catch logs it and reports not
            // started.
            DocumentLink link = ( DocumentLink ) argsMap.get( "foreignInvoiceLine" );
            link.setAccessControl( false );
            Document document = application.getDocument( link );
            
            try {
                DocumentStatus documentStatus = DocumentStatus.forName(
                		document.stringValue( "DocumentChecked" ) );
                // A rejected or unchecked line counts as not started, so the workflow can be
                // started again.
                return documentStatus == DocumentStatus.CHECKING || 
                	documentStatus == DocumentStatus.CHECKED_AND_CONFIRMED;
            }
            catch( ClassNotFoundException ex ) {
                // A state name that cannot be resolved is treated as not started and is not
                // logged.
                return false;
            }
        }
        catch( Exception ex ) {
            application.log( ex );
            return false;
        }
    }

}
