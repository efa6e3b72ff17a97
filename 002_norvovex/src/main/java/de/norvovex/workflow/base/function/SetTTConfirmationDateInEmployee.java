/*
 * Resolves a workflow user to its employee document through the directory service. If that
 * document has a ConfirmationDate value, it overwrites it with application.now() and saves the
 * document.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.WorkflowUser;

import org.apache.log4j.Logger;

/** Set the date of the last time tracking confirmation in the employee
 * document.
 */
public class SetTTConfirmationDateInEmployee {
    private static Logger logger = Logger.getLogger( "bsm.workflow" );


    public static void setDate(
            Application application,
            WorkflowUser employee,
            DirectoryService directoryService ) {
    	
        // Find the user
        User user = (User)employee.getRealUser();
        Document employeeDocument = directoryService.remapUser( user );
        // Documents without a ConfirmationDate value are left unchanged and are not saved.
        if ( employeeDocument.hasValue("ConfirmationDate") ) {
            employeeDocument.setValue("ConfirmationDate", application.now() );
            try {
                // Save failures are only logged through the application and not rethrown, so the
                // calling workflow step carries on even when the date was not stored.
                employeeDocument.save( true );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } catch ( ApplicationException ex ) {
                application.log( ex );
            }
        }
    }


}
