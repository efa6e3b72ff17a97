/*
 * Reads a period from the action's additional-information document and starts invoice creation for
 * it. performAction resolves that document, takes either a named period or explicit start and end
 * dates from it, and passes them to InvoiceCreationView.createInvoices only when both dates are
 * known. getSources supplies the projects returned by a stored project query, or an empty list.
 * The overload for a single MailRecipient does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.invoiceCreation.InvoiceCreationView;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Collections;

/**
 * This plugin creates the invoices for the period given in the action's additional information.
 */
public class Plugin_CreateInvoices extends AbstractPlugin
{
    public Plugin_CreateInvoices(TimedActionPlugins timedActions)
    {
        super(timedActions,"CreateInvoices",RECIPIENTS_AS_DEFINED);
    }

    @Override
    public void performAction(Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails)
    {
        DateTime startDate = null;
        DateTime endDate = null;
        
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;
        // Without an additional-information link, no dates are set and the action ends without
        // creating invoices.
        if (addInfoLink!=null)
        {
            // The link is resolved with access control switched off.
            addInfoLink.setAccessControl(false);
            try
            {
                // A failed lookup is swallowed and leaves addInfo null, which turns the whole run
                // into a silent no-op.
                addInfo = application.getDocument(addInfoLink);
            }
            catch (Exception ex)
            {
                // OK
            }
        }
        if (addInfo!=null)
        {
            // a named period takes precedence over explicit start and end dates
            String period = addInfo.stringValue("Text01");
            // Any non-null Text01, including an empty string, goes to DateUtils.createPeriod and
            // overrides DateTime01 and DateTime02 completely.
            if (period==null)
            {
                // Each date is copied only if its field is set, so a missing end date leaves
                // endDate null and the check below skips creation.
                if (addInfo.dateTimeValue("DateTime01")!=null)
                    startDate = addInfo.dateTimeValue("DateTime01");
                if (addInfo.dateTimeValue("DateTime02")!=null)
                    endDate = addInfo.dateTimeValue("DateTime02");
            }
            else
            {
                TimePeriod timePeriod = DateUtils.createPeriod(period);
                startDate = timePeriod.getStart();
                endDate = timePeriod.getEnd();
            }
        }
        // Both ends are required; a half-specified period creates nothing and reports nothing.
        if (startDate!=null && endDate!=null)
        {
            Document data = new DocumentImpl(application);
            data.addValue("Start", new Value(startDate, Value.TYPE_DATE), false);
            data.addValue("End", new Value(endDate, Value.TYPE_DATE), false);
            // Projects is passed as an empty list value.
            data.addValue("Projects", new Value(new ValueListImpl(application)), false);
            InvoiceCreationView.createInvoices(application, data);
        }
        
    }



    @Override
    public void performAction(Application application, PlannedAction action, Document source, MailRecipient recipient, CollectedMails mails)
    {
    }

    @Override
    public Collection getSources(Application application, PlannedAction action)
    {

        // Collections.EMPTY_LIST is immutable and is returned when the stored query is missing or
        // is not a Project query.
        Collection projects = Collections.EMPTY_LIST;
        Query query = application.getQueryManager().getQuery(application.getClientId(), InvoiceCreationView.PROJECT_QUERY);
        // The query is looked up per client under InvoiceCreationView.PROJECT_QUERY, and its
        // results are used only when its type is exactly "Project".
        if (query!=null && query.getType().equals("Project"))
            projects = application.performQuery(query).toList();
        return projects;
    }

}
