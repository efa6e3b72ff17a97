/*
 * Action that runs NotesImport.importWorkingTimes for its application and passes any exception to
 * application.handleException instead of letting it escape.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.GeneralAction;

public class NotesImportWorkingTimes extends GeneralAction {

    @Override
    public void perform( Object source ) {
        try {
            NotesImport.importWorkingTimes( application );
        } catch ( Exception ex ) {
            application.handleException( ex );
        }
    } // perform()

}
