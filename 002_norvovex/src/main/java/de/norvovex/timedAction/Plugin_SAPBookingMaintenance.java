/*
 * Exports maintenance invoice lines through the ExportDaedalus module and marks them as booked.
 * getSources selects InvoiceLine documents with no MaintenancePosBooked date and
 * MaintenancePosSplit true, on billed invoices whose billing period is Maintenance. performAction
 * exports each line whose month is not after the current booking date and whose invoice is not
 * flagged SkipExport, then stamps the booking date and saves it. Because a booked line then holds
 * a date, it no longer matches the source query on later runs.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.exportDaedalus.ExportDaedalusModule;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.tracking.invoice.AssetChangeDialog;

import java.util.Collection;

public class Plugin_SAPBookingMaintenance extends AbstractPlugin {

    public Plugin_SAPBookingMaintenance( TimedActionPlugins timedActions ) {
        super( timedActions, "BookMaintenancePositionsSAP", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document line, MailRecipient[] recipients, CollectedMails mails ) {

        DateTime today = application.getLocalTime().today();
        DateTime lineDate = null;
        // Lines without a MaintenancePosMonth are left untouched.
        if( line.hasValue( "MaintenancePosMonth" ) && !line.getValue( "MaintenancePosMonth" ).isNull() ) {
            lineDate = line.dateValue( "MaintenancePosMonth" );
            DateTime bookingDate = AssetChangeDialog.getCurrentBookingDate( application );

            boolean skip = false;
            try {
                // If following the Invoice link throws, the error is logged and skip stays false,
                // so the line is still exported.
                Document invoice = line.followLink( "Invoice", false );
                if( invoice != null && invoice.booleanValue( "SkipExport" ) ) {
                    skip = true;
                }
            } catch (Exception ex) {
                application.log( ex );
            }
            if( !skip ) {
                // Example: with a booking date in March, a February line is exported now, while an
                // April line waits for a later run.
                if( lineDate.compareTo( bookingDate ) <= 0 ) {
                    try {
                        ExportDaedalusModule module = ( ExportDaedalusModule ) Server.getServer().getModule( "ExportDaedalus" );
                        module.exportDocument( line, false );
                        // Only reached when exportDocument returns normally; if the export throws,
                        // nothing is set or saved and the line is picked up again next time.
                        line.setValue( "MaintenancePosBooked", bookingDate );
                        // MaintenancePosExported is only written on documents that already have
                        // that field.
                        if( line.hasValue( "MaintenancePosExported" ) ) {
                            line.setValue( "MaintenancePosExported", today );
                        }
                        line.save( true, false );
                    } catch (Exception ex) {
                        application.log( ex );
                    }
                }
            }
        }
    }


    /**
     * Empty overload; calls made through it do nothing.
     */
    @Override
    public void performAction( Application application, PlannedAction classDefinition, Document line,
                               MailRecipient recipient, CollectedMails mails ) {
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {

        Query q = new Query();

        q.setDocumentType( "InvoiceLine" );
        // Access control is off, so lines are found regardless of the running user's rights.
        q.setAccessControl( false );

        // An empty date value matches lines not yet booked.
        q.add( "MaintenancePosBooked", "=", new Value( Value.TYPE_DATE ) );
        q.add( "MaintenancePosSplit", "=", new Value( true ) );
        // Joins each line to its invoice header so the two conditions after it can filter on
        // header fields.
        q.add( "InvoiceLine.Invoice", "->", "InvoiceHeader" );
        q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        q.add( Query.exp( "InvoiceHeader.BillingPeriod", "=", new Value( "Maintenance" ) ) );

        return application.performQuery( q ).toList();
    }

}
