/*
 * Keeps the access rights of OtherNeededComponent documents in line with their project through
 * DirectProjectDependant. Rights are rebuilt before every insert and update, and at once on a
 * Project change when the state is not 0.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>OtherNeededComponent</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OtherNeededComponent extends DefaultTemplateActionListener {


  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {

    new DirectProjectDependant( document ).createRights( true );
  }


  public void beforeInsert( ActionEvent event, Document document ) throws Exception {

    new DirectProjectDependant( document ).createRights( true );
  }


  public void onChange_Project( ActionEvent event, Document document ) throws Exception {

	  // Documents in state 0 are skipped here and get their rights from the save hooks above.
	  if ( document.getState() != 0 ) {
		  new DirectProjectDependant( document ).createRights( true );
	  }
	}
}
