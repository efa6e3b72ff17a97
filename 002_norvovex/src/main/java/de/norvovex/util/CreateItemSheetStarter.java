/*
 * Lets the user pick a top project and then opens the Aventis_Paketerfassung view for it. perform
 * builds a document with a single Project link field drawn from the "TopProjects" query and shows
 * it in a dialog. The listener shows a dialog if nothing was chosen, opens the view for the linked
 * project on OK, and closes the dialog on any other command.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.views.project.Aventis_Paketerfassung;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class CreateItemSheetStarter extends GeneralAction {
  
  public void perform( Object ref ) {
    Document data = new DocumentImpl( this.application );
    DateTime date = new DateTime();
    date.set( Calendar.DAY_OF_MONTH, 1 );
    date.add( Calendar.DATE, -1 );
    DateTime date2 = new DateTime();
    date2.set( Calendar.DAY_OF_MONTH, 1 );
    date2.add( Calendar.MONTH, -1 );
    try {
      // Project holds one document link. Its choices come from the "TopProjects" query, and the
      // goto, paste and remove controls are hidden.
      data.addValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      data.setProperty( "Project", "Query", new Value( "TopProjects" ) );
      data.setProperty( "Project", "ShowGoto", new Value( false ) );
      data.setProperty( "Project", "ShowPaste", new Value( false ) );
      data.setProperty( "Project", "ShowRemove", new Value( false ) );
      // Confirming a choice in the field sends the same "OK" command as the button, so the
      // listener below treats both alike.
      data.setProperty( "Project", "OnConfirm", "actionEvent:OK" );
    } catch( DuplicateValueException ex ) {}
    String title = this.application.getCaption( "Application",
      "Create item sheets for sub projects" );
    String info = this.application.getCaption( "Application",
      "Please select a top project" );
    // The dialog text is HTML: the title in bold, then a line break, then the instruction.
    SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + title + "</STRONG><BR>"
      + info, data, new ExtendedActionListener() {
        public void actionPerformed( ActionEvent e ) throws Exception {
          View view = (View) e.getSource();
          if( e.getActionCommand().equals( "OK" ) ) {
            Document data = view.getDocument();
            // With no project chosen, a dialog is shown and the input dialog stays open, so the
            // user can pick again.
            if( data.getValue( "Project" ).isNull() ) {
              view.showDialog( new ViewDialog( (byte) 1, CreateItemSheetStarter.this.application.getCaption(
                "Application",
                "Please select a project for which sub projects item sheets shall be created" ),
                null ) );
            } else {
              // The false flag is passed to followLink unchanged; the returned project document
              // goes directly to the new view.
              Document projectDoc = data.followLink( "Project", false );
              CreateItemSheetStarter.this.application
                  .show( new Aventis_Paketerfassung( CreateItemSheetStarter.this.application, projectDoc ) );
            }
          } else {
            // Every command other than "OK" closes the dialog without opening anything.
            CreateItemSheetStarter.this.application.close( view );
          }
        }
      } );
    this.application.show( dialog );
  }
  
}
