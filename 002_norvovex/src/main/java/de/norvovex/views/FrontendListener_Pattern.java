/*
 * Builds a draft mail about the pattern document in the current view and opens it for editing. The
 * draft is addressed to the current user. Its subject and body come from two Velocity template
 * files, filled with the application, the pattern's Name and Date, and the first contact of the
 * linked customer. When a template file cannot be read, a short built-in template is used instead.
 * When mail creation fails, the error is logged and no view opens.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.MailTemplate;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.mail.mail2.velocity.VelocityMailTemplate;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FrontendListener Pattern.
 */
public class FrontendListener_Pattern extends AbstractFrontendListener
{

    private static final long serialVersionUID = 1L;

    public void newMail (ActionEvent e, View view)
    {
        // The pattern document supplies the Name, Date and Customer values read further down.
        Application application = view.getApplication ();
        Document pattern = view.getDocument ();

        VelocityComponent velocity = application.getComponentOfType (VelocityComponent.class);

        // The envelope's only recipient is the logged-in user, so the draft starts out addressed
        // to that user.
        MailRecipient currentEmployee = new InternalMailRecpient (application.getAccessManager (), application.getUser ());
        MailEnvelope envelope = new SimpleMailEnvelope (currentEmployee);

        String mailBody = "config/gui/templates/Mail_Pattern.vm";
        String mailSubject = "config/gui/templates/Mail_Pattern_Subject.vm";

        // This fallback text stays in use when the read below fails, because read errors are only
        // logged; the first argument is the same path string in both cases.
        VelocityTemplateAdapter subject = new StringTemplateAdapter (mailSubject, "$ContactNumber \n $Category");
        try
        {
            // The path goes through Fullname.fullname, and the whole file content becomes the
            // template text, replacing the fallback.
            subject = new StringTemplateAdapter (mailSubject, FileUtils.readFile (Fullname.fullname (mailSubject)).toString ());
        }
        catch (FileNotFoundException e1)
        {
            application.logError (e1.getMessage ());
        }
        catch (IOException e1)
        {
            application.logError (e1.getMessage ());
        }

        // The body gets the same fallback text as the subject.
        VelocityTemplateAdapter body = new StringTemplateAdapter (mailBody, "$ContactNumber \n $Category");

        try
        {
            body = new StringTemplateAdapter (mailBody, FileUtils.readFile (Fullname.fullname (mailBody)).toString ());
        }
        catch (FileNotFoundException e1)
        {
            application.logError (e1.getMessage ());
        }
        catch (IOException e1)
        {
            application.logError (e1.getMessage ());
        }

        VelocityMailTemplate template = new VelocityMailTemplate (velocity, envelope, subject, body);

        // These keys are the names the Velocity templates can refer to.
        TemplateContext velocityContext = new VelocityTemplateContext ();
        velocityContext.put ("application", application);
        velocityContext.put ("patternname", pattern.stringValue ("Name"));
        velocityContext.put ("date", pattern.dateValue ("Date"));

        Document customer = null;
        // Both a missing Customer value and a null one skip the lookup, so customer stays null and
        // no "contact" key is added.
        if (pattern.getValue ("Customer") != null && !pattern.getValue ("Customer").isNull ())
        {
            try
            {
                // A failed lookup is reported through application.error instead of being thrown,
                // and customer then stays null.
                customer = pattern.followLink ("Customer", false);
            }
            catch (DataNotFoundException e1)
            {
                application.error (e1.getMessage ());
            }
            catch (AccessException e1)
            {
                application.error (e1.getMessage ());
            }
        }
        if (customer != null)
        {
            ValueList contacts = customer.collectionValue("Contacts");
            // Only the first entry of Contacts is used; an empty list adds no "contact" key.
            if (contacts.size() > 0)
            {
                Document contact = null;
                try
                {
                    contact = application.getDocument(contacts.get(0).documentLinkValue());
                }
                catch (DataNotFoundException e1)
                {
                    application.error (e1.getMessage ());
                }
                catch (AccessException e1)
                {
                    application.error (e1.getMessage ());
                }
                // This line is also reached after a failed lookup, and the key then holds null.
                velocityContext.put("contact", contact);
            }
        }

        Mail mail = null;

        try
        {
            // On a TemplatingException only a log entry is written and mail stays null, so the
            // check below opens no view.
            mail = ((MailTemplate) template).createMail (application, velocityContext);
            // The folder is set before the mail is wrapped for persistence.
            mail.setFolder ("DRAFTS");
        }
        catch (TemplatingException e1)
        {
            application.logError (e1.getMessage ());
        }

        if (mail != null)
        {
            // The mail view receives the persistent wrapper, not the raw mail.
            PersistentMail persMail = new PersistentMail (mail, application);

            application.show (MailViewCreator.createMailView (application, persMail));
        }

    }
}
