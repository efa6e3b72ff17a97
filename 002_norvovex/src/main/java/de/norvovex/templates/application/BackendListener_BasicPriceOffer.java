/*
 * Declares a listener whose action handling only delegates to the default template action
 * listener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

public class BackendListener_BasicPriceOffer extends
    DefaultTemplateActionListener {

  @Override
  public void actionPerformed(final ActionEvent actionEvent) throws Exception {
    super.actionPerformed(actionEvent);

  }


}
