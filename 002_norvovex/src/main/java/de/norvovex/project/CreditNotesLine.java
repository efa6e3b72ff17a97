/*
 * Binds a credit-note position document. Its header is reached through its Credit link and wrapped
 * as CreditNoteHeader, and its project is followed through Credit.Project. The static
 * calculateUnitPrice keeps UnitPrice, Hours and AmountExternal consistent while the line is
 * edited, deriving one value from the others depending on which editor fields are enabled.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * For complex or flow-specific processing related to CreditNotesLine documents. 
 */
public class CreditNotesLine extends Position implements HeaderDependant {

    public CreditNotesLine( Document bobData ) {
        super( bobData );
    }

    @Override
    public Header getHeader() {
        Document creditNoteHeader = getInvoice();
        if ( creditNoteHeader == null ) {
            return null;
        }
        return new CreditNoteHeader( creditNoteHeader );
    }

    /**
     * Loads the document linked in Credit. An empty or missing field gives null, and an access or
     * not-found failure is handed to handleException and also gives null.
     */
    public Document getInvoice() {
        Value link = bobData.getValue( "Credit" );
        if ( link != null && !link.isNull() ) {
            DocumentLink dl = link.documentLinkValue();
            Document document = null;
            Application app = bobData.getApplication();
            try {
                document = app.getDocument( dl );
            } catch ( AccessException e ) {
                app.handleException( e );
            } catch ( DataNotFoundException nf ) {
                app.handleException( nf );
            }
            return document;
        }
        return null;
    }

    /**
     * Access denial gives null; a link to a missing document raises a RuntimeException.
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "Credit.Project", false,
                    false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData +
            "' via" + " Invoice.Project" );
        }
        return null;
    }

    /**
     * Derives either UnitPrice or AmountExternal, depending on whether the UnitPrice field is
     * enabled in the editor.
     */
    public static void calculateUnitPrice( Document invoiceLine, boolean insert ) {
        // is accurate only if called within editor
        if ( !invoiceLine.hasValue( "UnitPrice" )) {	// UnitPrice field might not appear in document editor
            return; 
        }
        // On insert both flags stay false. Otherwise a field without an Enabled property counts as
        // enabled, and one with it follows the property's boolean value.
        boolean priceEnabled = false;
          if (!insert) {
            if (invoiceLine.getProperty( "UnitPrice", "Enabled") == null) {
                priceEnabled = true;
            }
            else {
                  Value property = invoiceLine.getProperty( "UnitPrice", "Enabled");
                  priceEnabled = property.booleanValue();
            }
          }
      
        boolean hoursEnabled = false;
          if (!insert) {
            if (invoiceLine.getProperty( "Hours", "Enabled") == null) {
                hoursEnabled = true;
            }
            else {
                  Value property = invoiceLine.getProperty( "Hours", "Enabled");
                  hoursEnabled = property.booleanValue();
            }
          }
          
        // When neither Hours nor UnitPrice is editable and the Source link is of type Job, the
        // method returns without changes.
        if (!hoursEnabled && !priceEnabled) {
            DocumentLink sourceLink = null;
            if ( !invoiceLine.getValue( "Source" ).isNull() ) {
                sourceLink =
                        invoiceLine.documentLinkValue( "Source" );
            }
            if ( sourceLink != null ) {
                if ( sourceLink.getType().equals("Job") ) {
                    // lines from a job keep their values
                    return;
                }
            }
        }
        // With UnitPrice not editable, it is derived: AmountExternal 300 over 4 Hours gives 75,
        // and 0 Hours gives 0 instead of dividing by zero.
        if ( !priceEnabled ) { // calculate unit price
            double unitPrice = 0;
            double hours =
                    invoiceLine.doubleValue( "Hours" );
            double externalPrice =
                    invoiceLine.doubleValue(
                    "AmountExternal" );
            if ( hours != 0 ) {
                unitPrice = externalPrice / hours;
            }
			
            invoiceLine.setValue( "UnitPrice", unitPrice );
            // reverse calculate price
        } else {
            // With UnitPrice editable, the amount is derived instead: 4 Hours at 75 gives
            // AmountExternal 300.
            double unitPrice = invoiceLine.doubleValue( "UnitPrice" );
            double hours =
                    invoiceLine.doubleValue( "Hours" );
            double externalPrice = hours * unitPrice;
            invoiceLine.setValue( "AmountExternal", externalPrice );
        }
    }

    @Override
    public void adoptHeaderRights( boolean save ) throws
    DatastoreException,
    ApplicationException {
        HeaderUtils.adoptHeaderRights( this, save );
    }


}
