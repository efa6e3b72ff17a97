/*
 * Turns every employee link in the source document's Employees collection into mail recipients for
 * a timed action, one internal and/or one external recipient per link according to the mail flags.
 * It starts from an empty list rather than the action's defined recipients and checks no document
 * type. Any non-null source with that collection is handled, and a null source yields an empty
 * array.
 */
package de.norvovex.timedAction.recipients;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.PlannedAction;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.ActionRecipients;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implementation of a @ActionRecipients interface. 
 * This class returns the employees of the document, which is source of timed action, as recipients of the timed action.
 *
 */

public class AddedProjectTeamMembers implements ActionRecipients
{
	@Override
	public MailRecipient[] getRecipients(
        Application application,
        PlannedAction action,
        Document source,
        boolean internalMail,
        boolean externalMail)
    {

        List<MailRecipient> recipients = new ArrayList<>();

        if ( source != null )
        {
            DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );
            ValueList employees = source.collectionValue( "Employees" );

            for ( int i = 0; i < employees.size(); i ++ )
            {
                DocumentLink employeeLink = employees.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );
                if ( internalMail )
                {
                    // Internal recipients use the source document's client id, while the external
                    // one below uses the application's client id.
                    MailRecipient mailRecipient = new EmployeeInternalMailRecipient(
                        source.getClientId(),
                        directoryService,
                        application.getAccessManager(),
                        employeeLink );
                    recipients.add( mailRecipient );
                }
                if ( externalMail )
                {
                    MailRecipient mailRecipient = new EmployeeExternalMailRecipient(
                        directoryService,
                        application.getClientId(),
                        employeeLink );
                    recipients.add( mailRecipient );
                }
            }
        }
        // Passing an array sized to the list lets toArray fill it directly instead of allocating
        // another one.
        return recipients.toArray( new MailRecipient[recipients.size()] );
    }
}
