/*
 * Shows a view whose parameters are set up by EnterReceiptDataView, using a small BasicView
 * subclass that exists only to host them.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.gui.BasicView;

/**
 * Opens a view with the parameters of {@link EnterReceiptDataView}.
 */
public class EnterReceiptDataViewStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public class ParameterView extends BasicView {
  public ParameterView (Application application) {
  	super (application);
  	// The parameters are installed only after BasicView's constructor has run with the
  	// application, so this view is fully built when it is handed over.
  	EnterReceiptDataView.installParameters (this);
  }
 }
 
	public void perform (Object source) {
 try {
		 application.showView (new ParameterView (application));
 } catch (Exception ex) {
 }
	}

}
