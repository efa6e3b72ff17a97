/*
 * Rebuilds the access rights of OrderSheet documents before each insert and update through
 * LinkProjectDependant, which is given the field name Pattern.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.LinkProjectDependant;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>OrderSheet</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OrderSheet extends DefaultTemplateActionListener {


  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {

    // Insert and update share this identical call, so both paths produce the same rights.
    new LinkProjectDependant( document , "Pattern" ).createRights( true );
  }


  public void beforeInsert( ActionEvent event, Document document ) throws Exception {

    new LinkProjectDependant( document , "Pattern" ).createRights( true );
  }
}
