/*
 * Runs the full working-time export through NotesExport.exportWorkingTimes and hands any exception
 * to application.handleException.
 */
package de.norvovex.modules.notes;

import com.cyteto.v20.application.GeneralAction;

public class NotesExportWorkingTimes
extends GeneralAction
{
  @Override
  public void perform( Object source )
  {
    try{
      NotesExport.exportWorkingTimes( application );
    } catch( Exception ex ){
      application.handleException( ex );
    }
  }
}
