/*
 * Rebuilds the access rights of OrderToRelease documents through the OrderToRelease helper before
 * every insert and update, and again when Project changes on a document whose state is not 0.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.OrderToRelease;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>OrderToRelease</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OrderToRelease extends DefaultTemplateActionListener {


  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {

    new OrderToRelease( document ).createRights( true );
  }


  public void beforeInsert( ActionEvent event, Document document ) throws Exception {

    new OrderToRelease( document ).createRights( true );
  }




  public void onChange_Project( ActionEvent event, Document document ) throws Exception {

	  // A state of 0 skips the rebuild, and the insert and update hooks then create the rights on
	  // save.
	  if ( document.getState() != 0 ) {
		  new OrderToRelease( document ).createRights( true );
	  }
	}
}
