/*
 * Collects the people to notify for a timed action from its source document alone, without the
 * action's predefined recipients. A Project source contributes every link in its ProjectTeam
 * collection, and a Job source contributes its single Employee link. Any other type, or a null
 * source, yields an empty array. Each link becomes an internal recipient, an external one, or
 * both, as the two mail flags request.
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
 * This class adds employees of a Project or Job, which is source of timed action, as recipients to the declaration of the timed action.
 * 
 *
 */
public class JobEmployeeAndProjectTeam implements ActionRecipients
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
            
            // Project and Job are exclusive branches; the Job test only runs when the type is not
            // Project.
            if ( source.getType().equals( "Project" ) )
            {
            
            // With both flags set, a team of four produces eight recipients, two per member, in
            // the order internal then external.
            ValueList employees = source.collectionValue( "ProjectTeam" );

            for ( int i = 0; i < employees.size(); i ++ )
            {
                DocumentLink employeeLink = employees.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );
                if ( internalMail )
                {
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
            }else
            
            if ( source.getType().equals( "Job" ) )
            {
            // A Job holds its employee as a single link field rather than a collection, so this
            // branch produces at most two recipients.
            DocumentLink employeeLink = source.documentLinkValue( "Employee" );
            employeeLink.setAccessControl( false );
            if ( internalMail )
            {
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
        // Recipients come out in the order they were added, with internal before external for each
        // link.
        return recipients.toArray( new MailRecipient[recipients.size()] );
    }


}
