/*
 * Creates invoices for contracts selected by getSources. getSources returns every Contract
 * document with access control off. It narrows the list to AutomaticInvoices = true only when the
 * Contract template defines that field. performAction skips contracts whose Project value is null
 * and otherwise delegates to Contract.createInvoice. The plugin is registered with NO_RECIPIENTS.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Contract;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * Creates invoices for contracts.
 */
public class Plugin_CreateServiceInvoice extends AbstractPlugin
{
    public Plugin_CreateServiceInvoice(TimedActionPlugins timedActions)
    {
        super(timedActions,"CreateServiceInvoice",NO_RECIPIENTS);
    }
    
    
    /**
     * Creates an invoice for the given contract.
     * Contracts without a project are skipped.
     */
    @Override
    public void performAction(Application application, PlannedAction action, Document contract, MailRecipient[] receipients, CollectedMails mails)
    {
        
        
        
        // getValue("Project") must return a Value object; only a null content makes the contract
        // skip.
        if (contract.getValue("Project").isNull())
            return;
        
        
        
        // The two false flags and the null argument are passed unchanged to
        // Contract.createInvoice.
        Contract.createInvoice(contract, false, false, null);
        
        
    }

    public void performAction(Application application, PlannedAction action, Document source, User recipient, CollectedMails mails)
    {
    }

    @Override
    public Collection getSources(Application application, PlannedAction action)
    {
        DateTime today = new DateTime();
        today.setMidnight(false);
        
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Contract");
        
        // getTemplate("Contract") is expected to return a template, since hasValue is called on it
        // directly.
        DocumentTemplate contractTemplate = application.getTemplate("Contract");
        
        // If the template lacks AutomaticInvoices, no filter is added and every contract becomes a
        // source.
        if (contractTemplate.hasValue("AutomaticInvoices"))
            q.add(Query.exp("AutomaticInvoices", "=", new Value(true)));
        
  
        return application.perform(q).toList();
    }

}
