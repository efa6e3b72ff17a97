/*
 * Validates milestone copies: standard validation is merged with a rule that MilestoneStatus
 * "critical" or "behind schedule" requires a Note. When the rule fails, Note is marked invalid
 * with the localized must-not-be-empty phrase, and false is returned whenever any validity was
 * collected.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;

public class BackendListener_MilestoneCopy extends DefaultTemplateActionListener {

  @Override
  public void actionPerformed( ActionEvent event ) throws Exception {

    // Only delegates to the inherited handler.
    super.actionPerformed( event );
  }

  @Override
  public boolean validityChecking( ActionEvent event, Document document ) {
    Application app = document.getApplication();
    DocumentValidator val = new DocumentValidator();
    DocumentValidity v = val.validate( document );

    document.setValidity( null );

    if ( v == null ) {
      v = document.getValidity();
    }
    else {
      v.add( document.getValidity() );
    }

    if ( document.hasValue( "MilestoneStatus" ) && !document.getValue( "MilestoneStatus" ).isNull() ) {
      String status = document.stringValue( "MilestoneStatus" );

      // Status matches exactly and case-sensitively, so "Critical" does not require a Note.
      if ( ( status.equals( "critical" ) || status.equals( "behind schedule" ) ) && document.getValue( "Note" ).isNull() ) {
        if ( v == null ) {
          v = new DocumentValidity( document, ( byte ) 2, null );
        }
        else {
          v.add( document.getValidity() );
        }
        // The message names the field by the application's caption for Note.
        LocalizedString message = Phrase.mustNotBeEmpty( app.getCaption( "Document", "Note" ) );
        v.invalidateField( "Note", ( byte ) 2, message.toString( app ) );
      }
    }

    if ( v != null ) {
      document.setValidity( v );
      return false;
    }
    else {
      return true;
    }
  }
}
