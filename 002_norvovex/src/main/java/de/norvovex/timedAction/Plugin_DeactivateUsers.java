/*
 * Deactivates active employees whose last login is too far back or whose dismissal date has
 * passed. performAction reads a day count from the action's additional-information document and
 * applies the login rule only when that count is above 4. The dismissal rule applies on every run.
 * deactivate clears the document's Active flag, saves it, and then marks the user named in the
 * Employee field inactive through the access manager. Recipients come from
 * AddUnitManagersOfEmployees.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.recipients.AddUnitManagersOfEmployees;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class Plugin_DeactivateUsers extends AbstractPlugin
{
    public Plugin_DeactivateUsers(TimedActionPlugins timedActions)
    {
        super(timedActions, "DeactivateUsers", new AddUnitManagersOfEmployees());
    }



    @Override
    public void performAction(Application application, PlannedAction action, Document employee, MailRecipient[] recipients, CollectedMails mails)
    {
        DateTime today = application.getLocalTime().today();

        // The default of -1 disables the login rule when no additional information can be read.
        int daysBack = -1;

        DocumentLink addInfoLink = action.getAdditionalInformation();

        if (addInfoLink!=null)
        {
            addInfoLink.setAccessControl(false);
            Document addInfo = null;
            try
            {
                // A failed lookup is swallowed, leaving daysBack at -1.
                addInfo = application.getDocument(addInfoLink);
            }
            catch (Exception ex)
            {
                //OK
            }
            if (addInfo!=null)
            {
                // Number05 holds the number of days without a login that triggers deactivation.
                daysBack = addInfo.intValue("Number05");
            }
        }

        // deactivate users whose last login is at least daysBack days ago
        if (daysBack > 4)
        {
            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
            // The directory user is resolved from the employee document within the employee's
            // client.
            User user = directoryService.getUser(employee.getClientId(), employee);

            Date lastLogin = user.getLastLogin();

            // An employee who never logged in is never deactivated by this rule.
            if (lastLogin != null)
            {
                DateTime ll = new DateTime(lastLogin);

                // For example, a last login on 1 March with daysBack 30 gives 31 March, so the
                // employee is deactivated on any run on or after 31 March.
                ll.add(Calendar.DAY_OF_MONTH, daysBack);


                if (ll.compareTo(today) <= 0)
                {
                    deactivate(employee, application);
                }
            }
        }

        // Active is read again here. If the login rule already ran deactivate on this same
        // document, Active is now false and deactivation is not repeated.
        if (employee.booleanValue("Active") && !employee.getValue("DateFired").isNull())
        {
            DateTime date = employee.dateTimeValue("DateFired");

            // The comparison is strict, so a dismissal dated today takes effect only on a later
            // run.
            if (date.compareTo(today) < 0)
            {
                deactivate(employee,application);
            }
        }


    }

    public void performAction(Application application, PlannedAction action, Document source, User recipient, CollectedMails mails)
    {
    }

    @Override
    public Collection<Document> getSources(Application application, PlannedAction action)
    {
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Employee");
        // Only employees matching true on Active are passed to performAction.
        q.addQueryExpression(new QueryExpression("Active",(byte) 0,new Value(true)));

        return application.performQuery(q).toList();
    }

    private void deactivate(Document document, Application application)
    {
        // If the save fails, the error is only logged and the access-manager step still runs.
        document.setValue("Active", new Value(false));
        try
        {
            document.save(true, false);
        }
        catch (Exception ex)
        {
            application.log(ex);
        }

        AccessManager accessManager = application.getAccessManager();

        String clientId = document.getClientId();
        // The login name is taken from the document's Employee field.
        String userName = document.stringValue("Employee");

        try
        {
            // The user is marked inactive even if saving the document failed above.
            accessManager.setUserActive(clientId, userName, false);
        }
        catch (DatastoreException ex)
        {
            application.log(ex);
        }
    }

}
