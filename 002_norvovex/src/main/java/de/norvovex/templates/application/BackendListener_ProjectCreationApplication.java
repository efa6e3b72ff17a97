package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProjectCreationApplication</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_ProjectCreationApplication extends DefaultTemplateActionListener {


  /**
   * Adds no behaviour. Every event goes straight to the inherited handling.
   */
  public void actionPerformed( ActionEvent event ) throws Exception {

    // Call the parent class version of this event listener with identical
    // ActionEvent event.
    super.actionPerformed( event );
  }


  /**
   * This empty override replaces the inherited beforeUpdate, so nothing runs before an update.
   */
  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {


	}

  /**
   * Only the inherited checking is done. Access rights are left untouched.
   */
  @Override
  public boolean validityChecking( ActionEvent event, Document document ) {

	  // Berechtigungen nicht anfassen

	  return super.validityChecking( event, document );
	}
}
