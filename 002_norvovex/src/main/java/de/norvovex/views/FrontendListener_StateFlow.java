package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

/**
 * The listener class for the StateFlow Document.
 */
public class FrontendListener_StateFlow extends DefaultViewActionListener {

  /**
   * Uses only the default view behaviour.
   */
  public FrontendListener_StateFlow() {
  }

}
