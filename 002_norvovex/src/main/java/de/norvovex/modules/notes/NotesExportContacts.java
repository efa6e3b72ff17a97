/*
 * Runs NotesExport.exportContacts for the action's application and hands any exception to
 * application.handleException instead of propagating it.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.GeneralAction;

public class NotesExportContacts
    extends GeneralAction
{
  @Override
  public void perform( Object source )
  {
    try {
      NotesExport.exportContacts( application );
    } catch( Exception ex ) {
      application.handleException( ex );
    }
  }
}
