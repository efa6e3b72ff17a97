/*
 * Declares one override, which only forwards actionPerformed to DefaultTemplateActionListener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

public class BackendListener_OEMDocument extends DefaultTemplateActionListener {

  @Override
  public void actionPerformed( ActionEvent event ) throws Exception {
    super.actionPerformed( event );
  }
}
