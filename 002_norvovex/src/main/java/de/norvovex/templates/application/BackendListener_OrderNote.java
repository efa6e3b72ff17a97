/*
 * Rebuilds the access rights of OrderNote documents from their project through
 * DirectProjectDependant before every insert and update.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>OrderNote</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OrderNote extends DefaultTemplateActionListener {


  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {

    // The same call runs for insert and update, so rights follow any project set before saving.
    new DirectProjectDependant( document ).createRights( true );
  }


  public void beforeInsert( ActionEvent event, Document document ) throws Exception {

    new DirectProjectDependant( document ).createRights( true );
  }
}
