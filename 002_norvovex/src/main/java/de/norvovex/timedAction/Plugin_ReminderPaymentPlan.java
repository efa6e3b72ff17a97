/*
 * Reminds the defined recipients about payment-plan entries that become due. An entry is due when
 * its date is exactly a week from now, or when the linked project's completion has reached the
 * entry's "State". getSources returns every "PaymentPlan" document, read without access control,
 * so all filtering happens in performAction. An entry also needs a Percentage or InvoiceAmount
 * value, and a Contract linking to a Project that is in an active workflow state.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderPaymentPlan extends AbstractPlugin {
	
	public Plugin_ReminderPaymentPlan( TimedActionPlugins timedActionPlugins ) {
		
		super( timedActionPlugins, "Reminder payment plan", AbstractPlugin.RECIPIENTS_AS_DEFINED );
		
	}
	

	@Override
	public void performAction( Application application, PlannedAction plannedAction, Document source, MailRecipient[] recipients, CollectedMails collectedMails ) {
		
		// Both fields must exist on the document, and at least one of them must be non-null.
		if( source.hasValue( "Percentage" ) && source.hasValue( "InvoiceAmount" ) && (!source.getValue( "Percentage" ).isNull() || !source.getValue( "InvoiceAmount" ).isNull() ) ) {
		
			DateTime now = application.getLocalTime().now();
			now.setMidnight( false );
			// The week target is built from a new DateTime seeded with now, so now itself is
			// passed unchanged to getCompletion below.
			DateTime week = new DateTime( now );
			week.add( Calendar.DAY_OF_YEAR, 7 );
			
			Document contract = null;
			Document project = null;
			// No access to the contract or the project is ignored, and a datastore error is
			// logged. Either way the project stays null and nothing is queued.
			try {
				contract = source.followLink( "Contract", false );
				if( contract != null ) {
					project = contract.followLink( "Project", false );
				}
			}
			catch( AccessException ex ) {
				// ignore
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			}
			
			if( project != null ) {
				
				ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class);
				Collection activeStates = projectWorkflowConfig.getActiveStates();
				if( !activeStates.contains( project.getValue( "Active" ) ) ) {
					return;
				}
				
				DateTime planDate = source.dateValue( "Date" );
				boolean usePlan = false;
				// The date match is tested first; the completion test runs only when the dates
				// differ. With a null "State" and a different date, no reminder is sent.
				if( week.compare( planDate ) == 0 ) {
					usePlan = true;
				}
				else if( !source.getValue( "State" ).isNull() ) {
					double state = source.doubleValue( "State" );
					Project projectUtil = new Project( project );
					double projectState = projectUtil.getCompletion( now );
					// Equality counts: a State of 40 against a project completion of 40 makes the
					// entry due.
					if( state <= projectState ) {
						usePlan = true;
					}
				}
				
				if( usePlan ) {
					for( int i=0; i<recipients.length; i++ ) {
						MailRecipient recipient = recipients[ i ];
						collectedMails.add( recipient, application.getCaption( "TimedActions", "Reminder payment plan" ), source.getDisplayName(), application.getCaption( "TimedActions", "Payment plan is due in one week:" ) + " " + source.getDisplayName() + "<br>" );
					}
				}
				
			}
			
		}
		
	}
	
	
	public void performAction( Application application, PlannedAction plannedAction, Document d, User r, CollectedMails collectedMails ) {
		
	}

	
	@Override
	public Collection getSources( Application application, PlannedAction plannedAction ) {
		
		Query q = new Query();
		q.setDocumentType("PaymentPlan");
		q.setAccessControl( false );

		return application.performQuery( q ).toList();
		
	}
	
}
