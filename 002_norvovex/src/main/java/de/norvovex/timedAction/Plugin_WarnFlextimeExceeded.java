/*
 * Warns recipients by mail when employees' flex time balances go above a limit set in the
 * TimeTracker default configuration. performAction reads the limit and fixes the end date to check
 * against, which the planned action's additional information can override. Then, for each
 * recipient, it queries active employees, totals each one's balance up to that date, and adds one
 * line for each employee over the limit. Recipients whose message stays empty get no mail.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.util.InvalidDateException;

import java.util.Collection;
import java.util.Vector;

/**
 * Sends warning, if flex time balance exceeds certain amount.
 */
public class Plugin_WarnFlextimeExceeded extends AbstractPlugin {

	/**
	 * Default constructor
	 *
	 * @param timedActions the plugin service
	 */
	public Plugin_WarnFlextimeExceeded( TimedActionPlugins timedActions ) {
		// Registers the plugin under the given display name, with the recipient mode
		// RECIPIENTS_AS_DEFINED.
		super( timedActions, "Warn flextime limit exceeded", RECIPIENTS_AS_DEFINED );
	}

	/**
	 * Send warning emails.
	 */
	@Override
	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		MailRecipient[] recipients,
		CollectedMails mails )
	{
		ClientsDatastore clientsDatastore = application.getComponentOfType( ClientsDatastore.class );

		Document timeTrackerDefault = clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
		// Without a non-null WarnFlexTimeInMonth value there is no limit, so the method sends
		// nothing.
		if ( timeTrackerDefault != null && timeTrackerDefault.hasValue( "WarnFlexTimeInMonth" ) && !timeTrackerDefault.getValue( "WarnFlexTimeInMonth" ).isNull() ) {

			double limit = timeTrackerDefault.doubleValue( "WarnFlexTimeInMonth" );

			// Default end date, kept when the additional information supplies none.
			TimePeriod lastMonth = DateUtils.createPeriod( (byte) 12 );
			DateTime endDate = lastMonth.getEnd();

			// Get date from additional information, if provided
			DocumentLink addInfoLink = action.getAdditionalInformation();
			Document addInfo = null;

			if ( addInfoLink != null ) {
				// Access control is turned off so the document loads regardless of the running
				// user's rights; any load failure is swallowed and the default end date stays.
				addInfoLink.setAccessControl( false );
				try {
					addInfo = application.getDocument( addInfoLink );
				}
				catch ( Exception ex ) {
				}
			}

			// Calculate date to track
			if ( addInfo != null ) {
				// A period text in Text01 takes precedence over DateTime02. DateTime02 is used
				// only when Text01 is null and the date is set; with both set, the end of the
				// Text01 period is used.
				String period = addInfo.stringValue( "Text01" );
				if ( period == null ) {
					if ( addInfo.dateTimeValue( "DateTime02" ) != null ) {
						endDate = addInfo.dateTimeValue( "DateTime02" );
					}
				}
				else {
					TimePeriod timePeriod = DateUtils.createPeriod( period );
					endDate = timePeriod.getEnd();
				}
			}

			// Get system configuration of internal/external mail
			boolean internalMail = false;
			SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
			// This flag only decides whether mails.add below is wrapped in a try/catch that logs
			// failures; in the other branch, exceptions from mails.add propagate out of the
			// method.
			if ( systemConfig.getTimedActionAsInternalMail() ) {
				internalMail = true;
			}

			// Check if only employee with status FIXED should be checked
			boolean onlyActiveFixed = false;

			Projectile projectile = application.getComponentOfType( Projectile.class );
			Document projectileConfig = projectile.getCustomization( "Projectile" );

			// The employee query is narrowed to Status Fixed only when the Projectile
			// customization carries OnlyActiveFixed and it is true.
			if ( projectileConfig.hasValue( "OnlyActiveFixed" ) ) {
				onlyActiveFixed = projectileConfig.booleanValue( "OnlyActiveFixed" );
			}

			for ( int i = 0; i < recipients.length; i++ ) {

				// Built fresh for each recipient; the query below does not depend on the
				// recipient, so every recipient receives the same employee lines.
				StringBuffer message = new StringBuffer();

				// Look for active employees
				Query q = new Query();
				q.setAccessControl( false );
				q.setDocumentType( "Employee" );
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.add( Query.exp( "Active", "=", new Value( true ) ) );
				if ( onlyActiveFixed ) {
					q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
				}

				CollectionDocument emps = application.performQuery( q );

				// Check employees for flex time balance
				for ( int e = 0; e < emps.getDocumentCount(); e++ ) {
					Document employee = emps.getDocument( e );

					Employee empUtil = new Employee( employee );

					// Starts from the stored balance. If the last flex time entry is on or after
					// the end date (for example, entry on the 31st and end date the 30th), the
					// stored balance is dropped and counting starts from 0.
					double flexTime = employee.doubleValue( "FlexibleTime" );
					if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
						DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
						if ( lastBooking.compare( endDate ) >= 0 ) {
							flexTime = 0;
						}
					}

	        		try {
						// Changes are added only for employees with a union contract on the end
						// date, by summing each change's Amount onto the balance. For example,
						// 12.0 stored plus changes 3.5 and -1.0 gives 14.5. Date and datastore
						// errors are logged, and the employee is still compared using the balance
						// reached so far.
						if ( empUtil.isUnionContract( endDate )) {
			        		Vector taChanges;
							try {
								taChanges = empUtil.calculateFlexibleTime( endDate, true );
								for ( int t = 0; t < taChanges.size(); t++ ) {
									flexTime += ((Document)taChanges.elementAt( t )).doubleValue( "Amount" );
					        	}
							} catch ( InvalidDateException ex ) {
								application.log( ex );
							}
						}
					} catch ( DatastoreException ex ) {
						application.log( ex );
					}

					// Compared through MathUtils.greater with a tolerance argument of 0.05;
					// balance and limit are printed with two decimals in the localized line.
					if ( MathUtils.greater( flexTime, limit, 0.05 ) ) {
						String messageEmp = new LocalizedString( "TimedActions", "Flex time of $0 ($1 h) exceeds limit of $2h on $3", employee.getDisplayName(), StringUtils.printPrecision( flexTime, 2 ), StringUtils.printPrecision( limit, 2 ), endDate.getDateString() ).toString( application );
						message.append( messageEmp );
						message.append( "\n" );
					}
				}

				// A message of only whitespace counts as empty, so a recipient gets a mail only
				// when at least one employee is over the limit.
				if ( !message.toString().trim().equals( "" ) ) {
					if ( internalMail ) {
						try {
							mails.add( recipients[i], application.getCaption( "TimedActions", "Flextime limit exceeded" ), "", message.toString() );
						}
						catch ( Exception ex ) {
							application.log( ex );
						}
					}
					else {
						mails.add( recipients[i], application.getCaption( "TimedActions", "Flextime limit exceeded" ), "", message.toString() );
					}
				}
			}
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public Collection getSources( Application application, PlannedAction action ) {
		return null;
	}

	public void performAction(
		Application application,
		PlannedAction action,
		Document source,
		User recipient,
		CollectedMails mails )
	{
	}
}
