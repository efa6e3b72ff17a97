/*
 * User action that runs the contact import synchronously and reports the outcome in a message box.
 */
package de.norvovex.modules.customerImport;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.importProcessor.ImportException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Action class to start CustomerImport
 *
 */
public class CustomerImportStarter extends GeneralAction 
{

	
	public CustomerImportStarter() 
	{
		super();
	}
	
	
	@Override
	public void perform(Object source) 
	{
		// Look up the import component and start the import
		CustomerImport customerImport = application.getComponentOfType(CustomerImport.class);
		String message = null;
		// An ImportException is not rethrown; it only switches the message that is shown, so
		// import errors reach the user only through this message and the log.
		try
		{
			customerImport.executeImport();
			message = "Der Customer-Import wurde gestartet. Log-File 'customerimport.log'.";
		} catch (ImportException e)
		{
			message = "Beim Ausf\u00fchren des Customer-Import wurden Fehler gemeldet. Log-File 'customerimport.log'";
			
		}
		
		application.showMessage(new LocalizedString("CustomerImport", message));
		return;
	}

}
