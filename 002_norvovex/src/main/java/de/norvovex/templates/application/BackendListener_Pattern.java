package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>Pattern</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_Pattern extends DefaultTemplateActionListener {


  /**
   * Adds no behaviour. Every event goes straight to the inherited handling.
   */
  public void actionPerformed( ActionEvent event ) throws Exception {

    // Call the parent class version of this event listener with identical
    // ActionEvent event.
    super.actionPerformed( event );
  }
}
