/*
 * Reminds recipients about invoice headers whose InvoiceStatus still equals NO_INVOICE. getSources
 * queries those headers with access control off. performAction mails each recipient a text naming
 * the header, its customer and its invoice date.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderInvoiceHeader extends AbstractPlugin {

    public Plugin_ReminderInvoiceHeader(
        TimedActionPlugins timedActions
    ) {
        super( timedActions, "Reminder InvoiceHeader", RECIPIENTS_AS_DEFINED );

    }


    @Override
    public void performAction( 
        Application application, PlannedAction action, Document source,
        MailRecipient[] recipients,
        CollectedMails collectedMails
    ) {
        String subject = action.getMailSubject();
        if (subject == null) {
            subject = application.getCaption("Action", "Reminder InvoiceHeader");
        }
        // Stays empty when the header has no customer, so the customer line then ends right after
        // the colon.
        String customerDescription = "";
        InvoiceHeader invUtil = new InvoiceHeader(source);
        Document customerDoc = invUtil.getCustomer();
        if (customerDoc != null) {
            customerDescription = customerDoc.getDisplayName(false);
        }
        for ( int i = 0; i < recipients.length; i++ ) {
            // The body lines are the header's display name, the customer, the invoice date string
            // and a closing caption. The captions are looked up by their German key text.
            collectedMails.add( 
                    recipients[i], 
                    subject,
                    source.getDisplayName(), 
                    source.getDisplayName() + "\n" 
                    + application.getCaption("Chart", "CustomerOffer") + ": " + customerDescription + "\n"
                    + application.getCaption("mit Rechnungsdatum") + "  " + source.dateValue("InvoiceDate").getDateString() + "\n"
                    + application.getCaption("wurde bisher noch nicht \u00fcbernommen.")
            );
        }
    }


    /**
     * Empty variant with a User recipient; mails come only from the array variant.
     */
    public void performAction( 
        Application application,
        PlannedAction action,
        Document source,
        User recipient,
        CollectedMails mails
    ) {
    }


    @Override
    public Collection getSources(
        Application application,
        PlannedAction action
    ) {

        Query q = new Query();
        q.setDocumentType("InvoiceHeader");
        // A single condition compares InvoiceStatus, using operator code 0, with the string form
        // of NO_INVOICE.
        q.addQueryExpression(
            new QueryExpression(
                "InvoiceStatus", (byte)0,
                new Value(InvoiceStatus.NO_INVOICE.toString())
            )
        );
        q.setAccessControl(false);

        CollectionDocument invoicedoc = application.performQuery(q);

        return invoicedoc.toList();
    }
}
