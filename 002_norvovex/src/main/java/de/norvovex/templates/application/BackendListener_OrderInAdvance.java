/*
 * Ties the access rights of OrderInAdvance documents to their project and records changes of two
 * approval fields in the event log. Rights are rebuilt through DirectProjectDependant before each
 * insert and update, and again on a project change when the document's state is not 0.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.util.DocumentUtils;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>OrderInAdvance</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OrderInAdvance extends DefaultTemplateActionListener {


  public void onChange_HODApproval2( ActionEvent event, Document document ) throws Exception {

	  // Ordered2 below is logged the same way through the same utility call.
	  DocumentUtils.addFieldChangeToEventLog( document, "HODApproval2" );

  }


  public void onChange_Ordered2( ActionEvent event, Document document ) throws Exception {

	  DocumentUtils.addFieldChangeToEventLog( document, "Ordered2" );

  }

  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {

    new DirectProjectDependant( document ).createRights( true );
  }


  public void beforeInsert( ActionEvent event, Document document ) throws Exception {

    new DirectProjectDependant( document ).createRights( true );
  }




  public void onChange_Project( ActionEvent event, Document document ) throws Exception {

	  // A state of 0 skips the rebuild, and rights then come only from the insert and update
	  // hooks.
	  if ( document.getState() != 0 ) {
		  new DirectProjectDependant( document ).createRights( true );
	  }
	}
}
