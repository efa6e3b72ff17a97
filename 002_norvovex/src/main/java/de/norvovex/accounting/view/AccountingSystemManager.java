/*
 * Opens AccountingSystemView instances: the new* methods create and show a fresh view, passing
 * true for newTransaction and false for newSimpleTransaction, while showTransaction loads a named
 * transaction into a caller-supplied view.
 */
package de.norvovex.accounting.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.View;

import de.norvovex.accounting.AccountingSystem2;

public class AccountingSystemManager implements ApplicationComponent {

  protected Application application;

  public AccountingSystemManager( Application application ) {
    this.application = application;
    // Registers the shared AccountingSystem2 on the server before any view is opened.
    AccountingSystem2.setAccountingSystem( application );
  }
  
  public void newTransaction() {
    View view = application.getViewManager().createView();
    new AccountingSystemView( application, view, true );
    application.showView( view );
  }

  public void newSimpleTransaction() {
    View view = application.getViewManager().createView();
    new AccountingSystemView( application, view, false );
    application.showView( view );
  }
  
  public void showTransaction( View view, String name ) {
    new AccountingSystemView( application, view, name );
  }
  
  public void showTransaction( View view, String name, int position ) {
    new AccountingSystemView( application, view, name, position );
  }
  
}
