/*
 * Extends the recipients already defined for a timed action with the managers of every unit that
 * an Employee source belongs to. For each link in the source's Unit collection, the unit document
 * is loaded and its UnitManagers collection is read. Each manager link then becomes an internal
 * recipient, an external one, or both, depending on the mail flags. A null source or one not of
 * type Employee gets only the predefined recipients back.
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
 * This class adds unit managers from all the units of an employee, which is source of timed action, as recipients to the declaration of the timed action.
 *
 */

public class AddUnitManagersOfEmployees implements ActionRecipients
{
	@Override
	public MailRecipient[] getRecipients(
        Application application,
        PlannedAction action,
        Document source,
        boolean internalMail,
        boolean externalMail)
    {

        // The list is copied into an ArrayList because the list from Arrays.asList cannot grow.
        List<MailRecipient> recipients =
            new ArrayList<>( Arrays.asList( AbstractPlugin.RECIPIENTS_AS_DEFINED.getRecipients(
                application,
                action,
                source,
                internalMail,
                externalMail ) ) );

        // The null check comes first, so getType is never called on a null source.
        if ( source != null && source.getType().equals( "Employee" ) )
        {
            DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );

            ValueList units = source.collectionValue( "Unit" );

            for ( int i = 0; i < units.size(); i ++ )
            	              
            {

            	// Each unit is handled in its own try block. If resolving or reading one unit
            	// throws, the exception is logged and the loop moves on to the next unit, while
            	// recipients already added from that unit stay in the list.
            	try{
            		
            	DocumentLink unitLink = units.get( i ).documentLinkValue();
            	unitLink.setAccessControl( false );
            	
            	//load the unit document to read its managers
            	
            	Document unit = application.getDocument( unitLink );
            	
            	ValueList unitManagers = unit.collectionValue( "UnitManagers" );

            	 // Managers are not de-duplicated, so someone who manages two of the employee's
            	 // units is added once per unit for each enabled flag.
            	 for ( int j = 0; j < unitManagers.size(); j ++ )
                 {
            		
            		DocumentLink employeeLink = unitManagers.get( j ).documentLinkValue();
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
            	
            	}catch (Exception ex ){

            		application.log(ex);
            	}

            }
        }

        return recipients.toArray( new MailRecipient[recipients.size()] );
    }

}
