/*
 * Builds the mail recipients of a timed action by taking the recipients that
 * AbstractPlugin.RECIPIENTS_AS_DEFINED yields and appending the managers of a Project source. Each
 * manager link from the source's ProjectManagers collection becomes an internal recipient, an
 * external recipient, or both, depending on the two mail flags. A null or non-Project source gets
 * just the predefined recipients back.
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
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Implementation of a @ActionRecipients interface. 
 * This class adds project managers of a project, which is source of timed action, as recipients to the declaration of the timed action.
 *
 */

public class AddProjectManagers implements ActionRecipients
{
	@Override
	public MailRecipient[] getRecipients(
        Application application,
        PlannedAction action,
        Document source,
        boolean internalMail,
        boolean externalMail)
    {

        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList; otherwise the
        // manager recipients could not be appended below.
        List<MailRecipient> recipients =
            new ArrayList<>( Arrays.asList( AbstractPlugin.RECIPIENTS_AS_DEFINED.getRecipients(
                application,
                action,
                source,
                internalMail,
                externalMail ) ) );

        if ( source != null )
        {

            DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
            
            //only projects are considered  
            if ( source.getType().equals( "Project" ) )
            {
                //get Project manager collection

                ValueList employees = source.collectionValue( "ProjectManagers" );

                for ( int i = 0; i < employees.size(); i ++ )
                {

                    DocumentLink employeeLink = employees.get( i ).documentLinkValue();

                    //always disable access control on the link

                    employeeLink.setAccessControl( false );

                    // The two flags are checked independently: with both true and three managers,
                    // six recipients are added, one internal and one external per manager; with
                    // both false, none are added.
                    if ( internalMail )
                    {

                        // Internal recipients take the client id from the source document, while
                        // the external ones below take it from the application.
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

        }

        return recipients.toArray( new MailRecipient[recipients.size()] );
    }
}
