/*
 * Action that runs NotesImport.importContacts for its application and passes any exception to
 * application.handleException.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.GeneralAction;

public class NotesImportContacts extends GeneralAction {

    @Override
    public void perform( Object source ) {
        try {
            NotesImport.importContacts( application );
        } catch ( Exception ex ) {
            application.handleException( ex );
        }
    } // perform()

}
