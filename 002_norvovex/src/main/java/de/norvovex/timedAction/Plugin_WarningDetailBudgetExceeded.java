/*
 * Warns by mail about detail budgets that run today and whose tracked time has gone past their
 * target time. getSources queries budgets whose date range covers today and keeps those whose
 * tracked time is above TargetTime. It also stores each kept budget's tracked time in
 * budgetTrackedTimes under the budget's id. performAction handles one budget document: it reads
 * that stored time back by the document's Id and mails the configured recipients plus the cost
 * unit's responsible employee. getSources has to run on the same instance before performAction for
 * the tracked time to appear in the mail text.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin_WarningDetailBudgetExceeded extends AbstractPlugin {

    /**
     * Maps a budget id to its tracked hours as a Double; getSources adds or overwrites entries and
     * performAction reads them. Nothing removes entries, so they stay for the life of the
     * instance.
     */
    Map budgetTrackedTimes = new HashMap();



    /**
	 * @param timedActions
	 */
	public Plugin_WarningDetailBudgetExceeded( TimedActionPlugins timedActions ) {
		super( timedActions, "Warning Detailed Budget Exceeded", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		MailRecipient[] recipients,
		CollectedMails mails )
	{
	    // TargetTime formatted with two decimals in the classic duration style, followed by " h".
	    String targetTimeStatement = StringUtils.formatDuration(
	    	source.doubleValue( "TargetTime" ),
	    	2,
	    	DurationDisplayStyle.CLASSIC
	    ) + " h";

	    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

	    String key = null;
	    // Stays empty when the source has no Id or getSources stored no time for it; the body then
	    // shows empty parentheses.
	    String trackedTimeStatement = "";
	    if ( source.hasValue( "Id" )) {
	        key = source.stringValue( "Id" );
	        if ( budgetTrackedTimes.containsKey( key )) {
	            double time = ((Double) budgetTrackedTimes.get( key )).doubleValue();
	            trackedTimeStatement = StringUtils.formatDuration( time, 2, DurationDisplayStyle.CLASSIC ) + " h";
	        }
	    }

	    // Check for internal mail (taken from first mail recipient)
	    boolean internalMail = true;
	    // With no configured recipients the responsible employee gets an internal-mail recipient;
	    // otherwise the first recipient's kind decides.
	    if ( recipients.length > 0 ) {
	    	internalMail = recipients[ 0 ].isInternal();
	    }

	    // Add cost unit responsible as mail recipient
	    MailRecipient costUnitResponsible = null;
	    if ( source.hasValue( "CostUnit" ) && !source.getValue( "CostUnit" ).isNull() ) {
			try {
	        	Document costUnitDoc = source.followLink( "CostUnit", false );
				// The link chain CostUnit, then Responsible, must resolve all the way; any missing
				// step leaves costUnitResponsible null, and only the configured recipients are
				// mailed.
				if ( costUnitDoc != null && !costUnitDoc.getValue( "Responsible" ).isNull() ) {
      		    	Document employeeDoc = costUnitDoc.followLink( "Responsible", false );
      		    	if ( employeeDoc != null ) {
      		        	if ( internalMail ) {
                            costUnitResponsible = new EmployeeInternalMailRecipient( directoryService, application.getAccessManager(), employeeDoc );
      		        	}
      		        	else {
                            costUnitResponsible = new EmployeeExternalMailRecipient( directoryService, employeeDoc );
      		        	}
      		    	}
				}
			} catch ( AccessException ex ) {	// Ignore this exception, as cost unit can be found, but user has no right to access ...
			} catch ( DatastoreException ex ) {
    	        application.log( ex );
			}
	    }

	    // Copy recipients array
	    if ( costUnitResponsible != null ) {
            // Builds a new array one slot longer; for example, two configured recipients become
            // three, with the responsible employee at index 2. The array passed in is not written
            // to.
            final int length = recipients.length;
            MailRecipient[] temp = new MailRecipient[ length + 1 ];
            for ( int i = 0; i < length; i++ ) {
                temp[ i ] = recipients[ i ];
            }
            temp[ length ] = costUnitResponsible;
            recipients = temp;
	    }


	    // Prepare mail messages
		for ( int i = 0; i < recipients.length; i++ ) {
			// Every recipient, the responsible employee included, gets the same subject, the
			// budget's display name, and a body stating the target and tracked times followed by
			// the display name again.
			mails.add( recipients[ i ],
				application.getCaption( "TimedActions", "Warning detailed budget target time" ),
				source.getDisplayName(),
				application.getCaption( "TimedActions", "Target time of budget" ) + "( " + targetTimeStatement + " ) " +
				application.getCaption( "TimedActions", "was exceeded by tracked time" ) + "( " + trackedTimeStatement + " )." +
				"\n" + source.getDisplayName()
			);
		}
	}

	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		User recipient,
		CollectedMails mails )
	{
	}

	@Override
	public Collection getSources( Application application, PlannedAction action ) {
		DateTime today = application.now();

		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "DetailBudget" );
		// Both bounds are inclusive, so a budget that begins or ends today is still checked.
		q.add( Query.exp( "DateBegin", "<=", new Value( today )));
		q.add( Query.exp( "DateEnd", ">=", new Value( today )));

		CollectionDocument allBudgets = application.performQuery(q);
		List exceededBudgets = new ArrayList();
		for ( int i = 0; i < allBudgets.getDocumentCount(); i++ ) {
			Document budgetDoc = allBudgets.getDocument( i );

			DetailBudget detailBudget = new DetailBudgetDocument( budgetDoc );
			double trackedTime = detailBudget.getTrackedTime();

			double targetTime = budgetDoc.doubleValue( "TargetTime" );
			// Strictly greater: a target of 10 with 10 tracked is not exceeded, while 12.5 tracked
			// is, and 12.5 is stored for the mail text.
			if ( targetTime < trackedTime ) {

				// Filter exceeded budgets
				exceededBudgets.add( budgetDoc );

				budgetTrackedTimes.put( detailBudget.getId(), new Double( trackedTime ));
			}
		}

        return exceededBudgets;
	}

}
