package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Wraps the action listener of a configuration view so that any action leaving the configuration
 * in state 1 links it back to its timed action.
 */
public class TimedActionConfigurationView implements ExtendedActionListener
{
  private ExtendedActionListener realActionListener;
  private Document timedAction;
  private View view, timedActionView;
  private Application application;

  /**
   * Shows the given configuration document and intercepts the actions
   * of its view, so the configuration can be linked to the timed action.
   *
   * @param timedAction The timed action the configuration belongs to
   * @param configuration The configuration document to display
   */
   
  public TimedActionConfigurationView( Document timedAction,
                                       Document configuration )
    throws ApplicationException
  {
    this.timedAction = timedAction;
    this.application = timedAction.getApplication();
    // The timed action's view must be captured before showDocument replaces the current view.
    timedActionView = application.getCurrentView();
    application.showDocument( configuration );
    view = application.getCurrentView();
    // The view's own listener is resolved and stored before this object replaces it, so every
    // action is still passed on to it.
    view.findActionListener();
    realActionListener = view.getActionListener();
    view.setActionListener( this );
    // An existing "AfterToolbarAction" is kept; the default is set only when none is present.
    if (configuration.getProperty( "AfterToolbarAction" ) == null)
      configuration.setProperty( "AfterToolbarAction", new Value( "actionEvent:AfterToolbarAction" ) );
  }


  /**
   * The real listener runs first, so the state checked below is the state after the action, such
   * as a save.
   */
  public void actionPerformed( ActionEvent e ) throws Exception
  {
    realActionListener.actionPerformed( e );
    byte state = view.getDocument().getState();
    view.getDocument();
    if (state == 1) {
      timedAction.setValue( "Configuration", new DocumentLink( view.getDocument() ) );
      timedActionView.redisplay();
    }
  }
}
