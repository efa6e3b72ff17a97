/*
 * Timed-action plugin that books time accounts for employees. getSources returns every Employee
 * document whose Active field matches true, queried with access control off. performAction
 * receives each such document, wraps it in Employee and calls calculateAndSetTimes for the first
 * day of the previous month. The mail-transport overload does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Employee;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_BookEmployeeTimeAccounts extends AbstractPlugin {
	
	public Plugin_BookEmployeeTimeAccounts( TimedActionPlugins actions ) {
		super( actions, "BookEmployeeTimeAccounts", RECIPIENTS_AS_DEFINED );
	}
	
	@Override
	public void performAction(	Application app,
								PlannedAction action,
								Document source,
								MailRecipient[] defaultRecipients,
								CollectedMails calculatedRecipients ) {
		Document employeeDoc = source;
		new DateTime();
		
		Employee employeeUtil = new Employee( employeeDoc );
		
		DateTime bookingDate = new DateTime();	
		// Worked example on 15 March: setting the day to 1 gives 1 March, minus one month gives 1
		// February, and minus one day gives 31 January.
		bookingDate.set( Calendar.DAY_OF_MONTH, 1 );
		bookingDate.add( Calendar.MONTH, -1 ); 
		bookingDate.add( Calendar.DAY_OF_MONTH, -1 );

		try {
			// Adding the day back yields 1 February, the first day of the previous month.
			bookingDate.add( Calendar.DAY_OF_YEAR, 1 );
			employeeUtil.calculateAndSetTimes( bookingDate );
			
		}
		catch( InvalidDateException ex ) {
			app.log( ex );
		
		} 
		catch( DatastoreException ex ) {
			app.log( ex );
		
		}
		catch( ApplicationException ex ) {
			app.log( ex );
			
		}
		

	}
	
	@Override
	public void performAction(	Application app,
								PlannedAction action,
								Document source,
								MailRecipient recipient,
								CollectedMails calculatedRecipients ) {
		// Does not implement mail-transport
	}
	
	@Override
	public Collection getSources( Application app, PlannedAction action ) {
		// All active employees
		Query q = new Query();
		q.setDocumentType( "Employee" );
		q.setAccessControl( false );
		q.addQueryExpression( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );
		
		return app.performQuery( q ).toList();		
	}
}
