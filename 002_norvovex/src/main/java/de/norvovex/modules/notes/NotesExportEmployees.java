/*
 * Runs NotesImport.exportEmployees for the action's application; any exception goes to
 * application.handleException rather than escaping perform.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.GeneralAction;

public class NotesExportEmployees
    extends GeneralAction
{
  @Override
  public void perform( Object source )
  {
    try {
      NotesImport.exportEmployees( application );
    } catch( Exception ex ) {
      application.handleException( ex );
    }
  }
}
