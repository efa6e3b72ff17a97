/*
 * Prepares the login page. After a failed attempt it reports a wrong-password problem; otherwise
 * it lists the clients that permit login so the user can pick one.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginView extends MView {

  private boolean loginFailed;

  public LoginView( MServletApplication application, boolean loginFailed ) {

    super( application );
    this.loginFailed = loginFailed;

  }

  @Override
  protected void init() {

    setTemplate( "login" );
    setName( "__login__" );

  }

  @Override
  protected boolean fetchContext() {

    // Problems are cleared first so one added on an earlier pass is not shown again.
    clearProblems();

    if ( loginFailed ) {

      // On a failed attempt only the problem is set, and no "clients" entry is put into the
      // context.
      addProblem( 2, "System", "Wrong password, please try again" );

    } else {

      ClientManager clientManager = application.getComponentOfType( ClientManager.class );

      // No messages necessary, otherwise you would see system messages without being logged in
      Map<String, String> clients = new LinkedHashMap<String, String>();
      for ( Client client : clientManager.getClients() ) {

        if ( client.getAllowLogin() ) {

          clients.put( client.getId(), client.getDescription() );

        }

      }

      contextMap.put( "clients", clients );

    }

    return true;

  }

  @Override
  protected boolean beforeClose() {

    return false;

  }

  @Override
  protected boolean beforeSave() {

    return false;

  }

  @Override
  protected void storeValues() {



  }

}
