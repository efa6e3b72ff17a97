package de.norvovex.projectile;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductManagementConstants;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.pmkernel.util.TicketUtils;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This Daemon is used to raise escalation levels on any issue documents.
 */
public class EscalationDaemon 
extends AbstractCronJob
implements ProductManagementConstants {

	private static Logger logger;
	static {
		logger = Logger.getLogger("escalation");
	}

	/**
	 * This method is called at predefined intervals.
	 * It checks all tickets whose status is not 06 to 09 and whose
	 * severity is neither 0 nor 1.
	 * If the status of a ticket has not changed since the last check,
	 * its escalation level is raised and the persons configured at the
	 * module head for that level are informed.
	 */
	protected void executeImpl( JobExecutionContext context )
	throws JobExecutionException {
		markTickets( this );
	}
	
	
	/**
	 * This method is called from outside too.
	 * 
	 * @param cronJob
	 */
	public static void markTickets( AbstractCronJob cronJob ) {

		logger.info( "starting escalation" );

		// Config load fails hard: a missing Daemon_Escalation document aborts the whole run with a
		// RuntimeException.
		Application application = new ComponentApplication( "0" );
		Document configDocument = null;
		try {
			configDocument = application.load(
					new DocumentLink( "Config", "Daemon", new Value( "Escalation" ) )
					);
		}
		catch( DataNotFoundException ex ) {
			throw new RuntimeException(
					"File Daemon_Escalation.xml not found",
					ex
					);
		}
		application.startTransaction( "Escalation Daemon" );
		logger.info( "application=" + application );

		// An interrupted job returns here with the transaction already started; no ticket has been
		// touched yet.
		if( cronJob != null && cronJob.isInterrupted() ) { return; } 

		DateTime now = application.getLocalTime().now();

		// get all issues
		Query query = new Query();
		query.setDocumentType( "Ticket" );
		// The first argument true joins the sub-expressions with AND, so a ticket matches only if
		// its status is none of 06 to 09.
		query.add( new QueryExpression(
				true,
				new QueryExpression[] {
						Query.exp( "Status", "!=", new Value( "06" ) ),
						Query.exp( "Status", "!=", new Value( "07" ) ),
						Query.exp( "Status", "!=", new Value( "08" ) ),
						Query.exp( "Status", "!=", new Value( "09" ) )
				}
		) );
		// Same AND form: severities 0 and 1 never escalate.
		query.add( new QueryExpression(
				true,
				new QueryExpression[]{
						Query.exp( "Severity", "!=", new Value( "0" ) ),
						Query.exp( "Severity", "!=", new Value( "1" ) )
				}
		) );
		CollectionDocument tickets = application.performQuery( query );
		
		for( int t = 0; t < tickets.getDocumentCount(); t++ ) {
			Document ticket = tickets.getDocument( t );
			DateTime lastChecked = null;
			if(    ticket.hasValue( "LastDateChecked" )
					&& !ticket.getValue( "LastDateChecked" ).isNull()
			) {
				lastChecked = ticket.dateTimeValue( "LastDateChecked" );
			}
			// A ticket seen for the first time only gets a start date and its current status;
			// escalation counting begins on a later run.
			if( lastChecked == null ) {
				ticket.setValue( "LastDateChecked", now );
				ticket.setValue( "LastStatus", ticket.getValue( "Status" ) );
				try {
					// Save errors are logged and the loop goes on with the next ticket.
					ticket.save( true, false );
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}
				catch( ApplicationException ex ) {
					application.log( ex );
				}

			}
			else if( ticketNeedsChecking( ticket, now ) ) {
				// An unchanged status raises the level; a changed one resets the clock and
				// remembers the new status instead.
				if( !ticketHasChanged( ticket ) ) {
					raiseEscalationLevel( ticket, now );
				}
				else {
					ticket.setValue( "LastDateChecked", now );
					ticket.setValue(
							"LastStatus",
							ticket.getValue( "Status" )
							);
					try {
						ticket.save( true, false );
					}
					catch( DatastoreException ex ) {
						application.log( ex );
					}
					catch( ApplicationException ex ) {
						application.log( ex );
					}
				}
			}
		}
	}
	

	/**
	 * Raises the escalation level of the given ticket document.
	 * 
	 * @param ticket
	 */
	public static void raiseEscalationLevel( Document ticket, DateTime now ) {
		int level = 0;
		if(    ticket.hasValue( "LevelEscalation" )
			&& !ticket.getValue( "LevelEscalation" ).isNull()
		) {
			level = ticket.intValue( "LevelEscalation" );
		}
		// Level 4 is the ceiling; a ticket already at 4 or higher is neither saved nor mailed
		// again.
		if( level < 4 ) {
			Application application = ticket.getApplication();
			// A missing or null level counts as 0, so the first raise sets level 1.
			level++;
			ticket.setValue( "LevelEscalation", level );
			ticket.setValue( "LastDateChecked", now );
			try {
				// The new level is saved before mailing, so a failed save still sends the mail
				// with the raised level.
				ticket.save( true, false );
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			}
			catch( ApplicationException ex ) {
				application.log( ex );
			}
	
			ValueList inform = new ValueListImpl(
					application
					);
	
			Document moduleHead = null;
			if( !ticket.getValue( "ModuleHead" ).isNull() ) {
				try {
					moduleHead = ticket.followLink(
							"ModuleHead",
							false
							);
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}
				catch( AccessException ex ) {
					// no access to the module head: nobody is informed
				}
			}
	
			// If the module head document was found then get the informed
			// persons for the current escalation level.
			if( moduleHead != null ) {
				// Level 1 mails the persons in Informed; levels 2 to 4 use their own
				// EscalationLevelN field.
				String field = "Informed";
				if( level == 2 ) {
					field = "EscalationLevel2";
				}
				else if( level == 3 ) {
					field = "EscalationLevel3";
				}
				else if( level == 4 ) {
					field = "EscalationLevel4";
				}
				// If there were inform persons at all,
				// inform them.
				if( moduleHead.hasValue( field ) ) {
					// If the module head lacks the field, the empty list created above is passed
					// on.
					inform = moduleHead.collectionValue( field );
				}
				LocalizedString ls = new LocalizedString(
						"Application",
						"Ticket $0 has reached escalation level $1",
						ticket.stringValue(  "NameLong" ),
						"" + level
						);
				// No mail is sent when the module head is unset, missing or not readable.
				TicketUtils.sendMail(
						ticket,
						inform,
						ls
						);
			}
		}
	}


	/**
	 * Checks if the ticket document has changed since the last saving.
	 * Checks only the status.
	 * 
	 * @return boolean
	 */
	private static boolean ticketHasChanged( Document ticket ) {
		boolean changed = false;
		if( ticket.hasValue( "LastStatus" )
			&& !ticket.getValue( "LastStatus" ).isNull()
		){
			// compareTo with mode 1 is used as the inequality test here; a null or missing
			// LastStatus never counts as a change.
			if( ticket.getValue( "LastStatus" ).compareTo(
					(byte) 1,
					ticket.getValue( "Status" )
					)
			) {
				changed = true;
			}
		}
		return changed;
	}


	/**
	 * Checks if a ticket document needs a check depending on the escalation
	 * period.
	 * @return boolean
	 */
	private static boolean ticketNeedsChecking( Document ticket, DateTime now ) {
		boolean needsToBeChecked = false;
		if( ticket != null ) {
			Application application = ticket.getApplication();
			String severity = null;
			if( !ticket.getValue( "Severity" ).isNull() ) {
				severity = ticket.stringValue( "Severity" );
	
				Value[] checkPeriod = getEscalationPeriod(
						application,
						severity
						);
				// getEscalationPeriod always returns two entries, but either may be null.
				Value number = checkPeriod[0];
				Value period = checkPeriod[1];
				if( number != null &&
					 period != null &&
					 !number.isNull() &&
					 !period.isNull()
				) {
					// next starts at LastDateChecked and is moved forward in place by the period.
					// Example: last check at 08:00, 3 HOURS gives 11:00, so a run at 11:00 or
					// later checks the ticket.
					DateTime next = ticket.dateTimeValue( "LastDateChecked" );
					int periodInt = -1;
					// Only HOURS, DAYS, WEEKS and MONTHS are known; any other unit leaves
					// periodInt at -1 and the ticket is never checked.
					if( period.stringValue().equals( "HOURS" ) ) {
						periodInt = Calendar.HOUR_OF_DAY;
					}
					else if( period.stringValue().equals( "DAYS" ) ) {
						periodInt = Calendar.DAY_OF_MONTH;
					}
					else if( period.stringValue().equals( "WEEKS" ) ) {
						periodInt = Calendar.WEEK_OF_YEAR;
					}
					else if( period.stringValue().equals( "MONTHS" ) ) {
						periodInt = Calendar.MONTH;
					}
					// A count of zero or below also disables checking.
					if(    periodInt > -1
						&& number.intValue() > 0
					) {
						next.add( periodInt, number.intValue() );
						if( next.compare( now ) <= 0 ) {
							needsToBeChecked = true;
						}
					}
				}
			}
		}
		return needsToBeChecked;
	}


	/**
	 * Returns the escalation period defined for a certain severity.
	 * 
	 * @param application
	 * @param severity
	 * @return Value[]
	 */
	public static Value[] getEscalationPeriod(
			Application application,
			String severity
	) {
		Value number = null;
		Value period = null;
		ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
		Document config = ((DocumentBasedProductManagementConfig)module.getConfig()).getDocument();
		// Only severities 2 to 5 have escalation periods; any other yields {null, null}.
		if( config != null && (
			(severity.equals( "2" )) ||
			(severity.equals( "3" )) ||
			(severity.equals( "4" )) ||
			(severity.equals( "5" ))
		  )
		) {
			// Example: severity 3 reads TimeSpanEscalation3 and TimePeriodEscalation3.
			String fieldNumber =
				"TimeSpanEscalation" + severity;
			String fieldPeriod =
				"TimePeriodEscalation" + severity;
			// Both fields must be present and non-null, otherwise neither is returned.
			if(    config.hasValue( fieldNumber )
				&& config.hasValue( fieldPeriod )
				&& !config.getValue( fieldNumber ).isNull()
				&& !config.getValue( fieldPeriod ).isNull()
			) {
				number = config.getValue( fieldNumber );
				period = config.getValue( fieldPeriod );
			}
		}
		 Value[] result = { number, period };
		 return result;
	}
}
