/*
 * Checks whether an invoice may be cancelled or countered, and creates a counter invoice for a
 * saved, billed invoice. Both methods act only when the invoice has both the CounterInvoice and
 * CounteredInvoice fields, and report refusals through an information dialog on the given view.
 * createCounterInvoice builds the new invoice from the original, links the two both ways, saves
 * the counter invoice before the original, then refreshes rights on the counter invoice and its
 * lines and shows it.
 */
package de.norvovex.modules.counterInvoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;

import de.norvovex.modules.agenda.InvoiceHeaderUtil;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;

public class CounterInvoice
{
    /**
     * Returns true unless the invoice has a counter invoice or is itself one; a null invoice, or
     * one lacking either link field, also returns true without any dialog.
     */
    public static boolean checkAlreadyCountered(
            final Document invoice, final View view )
    {
        boolean ok = true;
        if ( ( invoice != null )
             && invoice.hasValue( "CounterInvoice" )
             && invoice.hasValue( "CounteredInvoice" ) )
        {
            final Application application = invoice.getApplication();
            String message = "";
            if ( !invoice.getValue( "CounterInvoice" ).isNull() )
            {
                message = application.getCaption(
                        "CounterInvoice",
                        "Invoice has already a counter invoice, it cannot be cancelled" );
            }
            // When both links are set, this later check overwrites the first message, so the
            // counter-invoice-itself message is the one shown.
            if ( !invoice.getValue( "CounteredInvoice" ).isNull() )
            {
                message = application.getCaption(
                        "CounterInvoice",
                        "Invoice itself is a counter invoice, it cannot be cancelled" );
            }
            if ( !message.trim().equals( "" ) )
            {
                view.showDialog( new ViewDialog(
                        (byte) 1, message, null ) );
                ok = false;
            }
        }

        return ok;
    }


    public static void createCounterInvoice(
            final Document invoice, final View view )
    {
        if ( ( invoice != null )
             && invoice.hasValue( "CounterInvoice" )
             && invoice.hasValue( "CounteredInvoice" ) )
        {
            final Application application = invoice.getApplication();
            // A null status is treated as the NO_INVOICE string.
            String status = InvoiceStatus.NO_INVOICE.toString();
            if ( !invoice.getValue( "InvoiceStatus" )
                            .isNull() )
            {
                status = invoice.stringValue( "InvoiceStatus" );
            }
            String message = "";
            // Checks run in order and the first matching branch sets the message; a state other
            // than 1 stops before the status is examined.
            if ( invoice.getState() != 1 )
            {
                message = application.getCaption( "System",
                        "Please save the Document before performing Actions with it" );
            }
            else if ( status.equals( InvoiceStatus.CANCELLED ) )
            {
                message = application.getCaption(
                        "CounterInvoice", "Invoice has already been cancelled" );
            }
            else if ( InvoiceStatus.isIncludeable( status ) )
            {
                message = application.getCaption(
                        "CounterInvoice", "Invoice has not yet been billed" );
            }
            else if ( status.equals( InvoiceStatus.BILLED.toString() ) )
            {
                if ( !invoice.getValue( "CounterInvoice" ).isNull() )
                {
                    message = application.getCaption(
                            "CounterInvoice", "Invoice has already a counter invoice" );
                }
                if ( !invoice.getValue( "CounteredInvoice" ).isNull() )
                {
                    message = application.getCaption(
                            "CounterInvoice",
                            "Invoice itself is a counter invoice, it cannot be countered" );
                }
            }

            if ( !message.trim().equals( "" ) )
            {
                view.showDialog( new ViewDialog(
                        (byte) 1, message, null ) );
                return;
            }

            try
            {
                // A null result ends the method without any message or dialog.
                final Document counterInvoice = InvoiceHeaderUtil.newInvoiceFromCancelled(
                        invoice, application, true );
                if ( counterInvoice != null )
                {

                    // The new invoice points back to the original before its first save, so the
                    // link is stored with it.
                    if ( counterInvoice.hasValue( "CounteredInvoice" ) )
                    {
                        counterInvoice.setValue( "CounteredInvoice",
                                                 invoice.createDocumentLink() );
                    }

                    final Projectile projectile = application
                            .getComponentOfType( Projectile.class );
                    final Document defaultConfig = projectile.getCustomization( "Projectile" );
                    if ( ( defaultConfig != null )
                         && defaultConfig.hasValue( "CounterInvoicePrefix" )
                         && !defaultConfig.getValue( "CounterInvoicePrefix" )
                                          .isNull() )
                    {
                        // The prefix is trimmed and joined without a separator, e.g. prefix 'CR- '
                        // and description 'Consulting' give 'CR-Consulting'.
                        final String prefix = defaultConfig.stringValue(
                                "CounterInvoicePrefix" ).trim();
                        counterInvoice.setValue( "Description", prefix
                                                                + invoice.stringValue( "Description" ) );
                    }
                    counterInvoice.setValue( "InvoiceStatus", InvoiceStatus.BILLED.toString() );
                    // The counter invoice is saved as billed before the original is updated, so
                    // the original's link refers to a saved document; a save exception here jumps
                    // to the outer catch and the original stays unlinked.
                    counterInvoice.save( true, false );
                    // The original is saved with the new link after the counter invoice is saved;
                    // a failure here is only logged and creation continues.
                    if ( invoice.hasValue( "CounterInvoice" ) )
                    {
                        invoice.setValue( "CounterInvoice",
                                          counterInvoice.createDocumentLink() );
                        try
                        {
                            invoice.save( true, false );
                        }
                        catch ( final Exception ex )
                        {
                            application.log( ex );
                        }
                    }
                    // Rights are recomputed on the counter invoice and then on each line document
                    // reached through its InvoiceLines links; lines whose document cannot be
                    // obtained are skipped.
                    counterInvoice.rightsChanged();

                    final ValueList lines = counterInvoice.collectionValue( "InvoiceLines" );
                    for ( int d = 0; d < lines.size(); d++ )
                    {
                        final DocumentLink linkLine = lines.get( d ).documentLinkValue();
                        linkLine.setAccessControl( false );
                        final Document lineDoc = application.getDocument( linkLine );
                        if ( lineDoc != null )
                        {
                            lineDoc.rightsChanged();
                        }
                    }

                    application.show( counterInvoice );
                }
            }
            catch ( final Exception ex )
            {
                // Any failure while building, saving or refreshing the counter invoice is logged
                // and reported with one generic error dialog; the original's own save failure is
                // caught above and never reaches here.
                application.log( ex );
                view.showDialog( new ViewDialog(
                        (byte) 1, application.getCaption(
                                "CounterInvoice", "Counter invoice could not be created" ), null ) );
            }
        }
    }
}
