/*
 * Builds the copy-days model from a time tracker: the constructor turns the source day's job and
 * presence periods into selectable entries and every other date of the tracker's range into a
 * candidate target day, marked writeable, preselected, already filled or holiday. save() then
 * replaces the entries of each selected, writeable target day with copies of the selected source
 * entries. It runs the tracker's plausibility check and either saves and reloads or shows the
 * messages in a log. Entries are matched by position, so the constructor and save must filter and
 * order source periods the same way.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.Date;
import java.util.Iterator;

public class TimeTrackerBasedModel extends CopyDayAbstractModel {

	private TimeTrackerBase timeTracker;

	/**
	 * Source day as read in the constructor; save looks the day up again from getSourceDate into a
	 * local of the same name.
	 */
	private Day sourceDay;


	public TimeTrackerBasedModel( TimeTrackerBase timeTracker, int sourceDayIndex ) {
		this.timeTracker = timeTracker;

		// setting source day information:

		sourceDay = timeTracker.getDay( sourceDayIndex );
		DateTime sourceDate = timeTracker.getDate( sourceDayIndex );

		Document employee = timeTracker.getEmployee();

		DateTime start = timeTracker.getStartDay();
		// The candidate range runs from the tracker's start day to the date of its last day index.
		DateTime end = timeTracker.getDate( timeTracker.getDayCount() - 1 );

		Application application = timeTracker.getApplication();

		Projectile projectile = application.getComponentOfType( Projectile.class );

		// prepare model:

		setSourceDay( sourceDate );

		// Only job and presence periods become source entries; other types are skipped here and
		// again in save.
		for ( int i = 0; i < sourceDay.periodCount( true,
				(byte) -2, true, true ); i++ ) {

			DependentTimePeriod period = sourceDay.getPeriod( i,
					true, (byte) -2, true, true );

			if ( period.getType() == TTType.JOB || period.getType() == TTType.PRESENCE ) {

				// Job entries are always preselected; a presence entry is preselected only when
				// isAddAble returns 0, the value this class treats as allowed.
				boolean isSelected = period.getType() == TTType.JOB;

				if ( ! isSelected ) {
					if ( timeTracker.isAddAble( period ) == 0 ) {
						isSelected = true;
					}
				}


				String timeName = null;

				// Hours-only periods show a duration; others show start and end through
				// formatPeriod, e.g. "08:00-12:30".
				if ( period.isHoursOnly() ) {
					timeName = StringUtils.formatDuration(
							period.getHours(), 2,
							DurationDisplayStyle.CLASSIC );
				}
				else {
					timeName = formatPeriod( period.getStart(), period.getEnd() );
				}

				String name = period.getName();

				String entryCaption = "";

				// A job caption is resolved through a link to the Job document keyed by the period
				// name; any other caption comes from the TimeTracker captions keyed by the name.
				if ( period.getType() == TTType.JOB ) {
					DocumentLink jobLink = new DocumentLink( "Default", "Job",
							new Value( name ) );

					entryCaption = application.getCaption(
							jobLink, false );
				}
				else {
					entryCaption = application.getCaption(
							"TimeTracker", name );
				}

				addSourceEntry( timeName, entryCaption, isSelected );
			}
		}

		int modelIndex = 0;

		// Every date of the range except the source date becomes a target day, in iteration order.
		for ( Iterator i = DateUtils.iterator( start.getTime(), end.getTime() );
				i.hasNext(); ) {

			DateTime currentDate = new DateTime( (Date) i.next() );

			if ( ! currentDate.equals( sourceDate ) ) {
				// Check also if writeable for every sourceDay entry
				boolean check = true;
				// Each source period of any type is copied, moved onto the candidate date and
				// tested with isAddAble; a single non-zero result marks the day as not writeable.
				// The copy keeps the source period itself unchanged.
				for ( int p = 0; p < sourceDay.periodCount( true, (byte)-2, true, true ); p++ ) {
					DependentTimePeriod period = new DependentTimePeriod( sourceDay.getPeriod( p, true, (byte)-2, true, true ));
					period.setDay(currentDate.get( java.util.Calendar.YEAR ), currentDate.get( java.util.Calendar.DAY_OF_YEAR ));
					if ( timeTracker.isAddAble(period) != 0 ) check = false;
				}

				boolean isWriteable = check;

				Day currentDay = timeTracker.getDay( currentDate );
				int existingPeriodCount = 0;
				// Saving removes all existing periods of a target day, so a day stays writeable
				// only if each of them is deletable. For a day already refused,
				// existingPeriodCount stays 0, so it also reports no entries.
				if ( isWriteable ) {
					existingPeriodCount = currentDay.periodCount( true, (byte)-2, true, true );
					for ( int p = 0; p < existingPeriodCount; p++ ) {
						DependentTimePeriod period = currentDay.getPeriod( p, true, (byte)-2, true, true );
						if ( timeTracker.isDeleteAble( period) != 0 ) isWriteable = false;
					}
				}


				// Any day the branch calendar does not count as a work day is treated as a
				// weekend.
				boolean isWeekend = true;

				String branch = employee.stringValue( "Filiale" );

				Calendar calendar = projectile.getCalendar( branch );

				if ( calendar.isWorkDay( currentDate ) ) {
					isWeekend = false;

				}

				DocumentLink holidayLink = calendar.findHoliday( currentDate );

				// Access control is switched off so the holiday document can be read regardless of
				// the user's rights; a day without holiday has no link.
				if ( holidayLink != null ) holidayLink.setAccessControl( false );

				Document holidayDoc = null;
				String holidayName = null;

				// Any exception while reading the holiday is swallowed and leaves holidayDoc and
				// holidayName null, so the day counts as a non-holiday.
				try {
					holidayDoc = application.getDocument( holidayLink );
					holidayName = holidayDoc.stringValue( "Description" );
				} catch (Exception ex) {
					// ignore	
				}

				// Example: a writeable work day with no holiday and no entries is preselected; a
				// Saturday, a holiday, a day with entries or a non-writeable day is not.
				boolean isSelected = ! isWeekend && holidayDoc == null;

				boolean hasEntries = existingPeriodCount > 0;

				if ( hasEntries || ! isWriteable ) {
					isSelected = false;
				}

				addDay( currentDate, isWriteable,
						isSelected, hasEntries, holidayName );

				modelIndex++;
			}
		}
	}


	/**
	 * Returns false only when the plausibility check refuses saving; the copied periods are added
	 * to the tracker before that check runs.
	 */
	@Override
	public boolean save() {
		Application application = timeTracker.getApplication();
		
		DateTime sourceDate = getSourceDate();
		Day sourceDay = timeTracker.getDay( sourceDate );

		for ( int dayIndex = 0; dayIndex < getDayCount(); dayIndex++ ) {
			// A day that may not be written keeps its entries, even where its field was set.
			if ( isSelected( dayIndex ) && isWriteable( dayIndex ) ) {

				DateTime targetDate = getTargetDate( dayIndex );
				
				Day targetDay = timeTracker.getDay( targetDate );

				// Alle Einträge des TargetDays löschen:
				int periodCount = targetDay.periodCount( true, (byte)-2, true, true );
				// Periods are removed from the last index down so the indices still to be visited
				// are not shifted by each removal.
				for ( int periodIndex = periodCount - 1; periodIndex >= 0; periodIndex-- ) {
					targetDay.getPeriod( periodIndex, true, (byte)-2, true, true );
					targetDay.remove( periodIndex );
				}

				// ausgewählte Einträge neu anlegen:
				int entryIndex = 0;

				// entryIndex counts only job and presence periods, so it matches the position of
				// each entry added in the constructor.
				for ( int periodIndex = 0;
						periodIndex < sourceDay.periodCount( true,
						(byte) -2, true, true );
						periodIndex++ ) {
					
					// Selection is looked up by the source entry index, counting only job and
					// presence periods in the same order and with the same filter as in the
					// constructor.
					DependentTimePeriod sourcePeriod = sourceDay.getPeriod( periodIndex,
							true, (byte) -2, true, true );
					if ( sourcePeriod.getType() != TTType.JOB && sourcePeriod.getType() != TTType.PRESENCE ) {
						continue;
					}
					if ( isSourceDayTimeEntrySelected( entryIndex++ ) ) {
						DependentTimePeriod period = sourceDay.getPeriod( periodIndex,
								true, (byte) -2, true, true );
						
						TTType ttType = period.getType();
						String name = period.getName();
						String note = period.getNote();
						String internalNote = period.getInternalNote();
						Value assessableTime = period.getAssessableTime();
						Value normalizedTime = period.getNormalizedTime();

						// A time span is passed only when both start and end exist; an hours-only
						// period passes null and carries its length in time.
						TimePeriod timePeriod = null;
						if ( period.getStart() != null && period.getEnd() != null ) {
							timePeriod = new TimePeriod( period.getStart(), period.getEnd() );
						}
						
						double time = period.getHours();
						DocumentLink customer = period.getCustomer();
						DocumentLink occupation = period.getOccupation();
						String location = period.getLocation();
						DocumentLink contract = period.getContract();
						DocumentLink costUnit = period.getCostUnit();
						DocumentLink ticket = period.getTicket();
						byte mode = period.getMode();
						Double industrialHours = period.getIndustrialHours();
						String networkSection = period.getNetworkSection();
						String diamantExportState = period.getDiamantExportState();

						String travelType = period.getTravelType();	
						String travelResource = period.getTravelResource();
						String clearance = period.getClearance();
						Integer kilometers = period.getKilometers();
						Double partPercent = null;
						Double planPercent = period.getPercentagePlan();
						boolean checked = period.getChecked();


						// The period is added by the target day's index in the tracker, with the
						// restrict flag off.
						timeTracker.addPeriod( timeTracker.getDayIndex( targetDate ),
								ttType, name, note, internalNote,
								assessableTime, normalizedTime, timePeriod,
								new Double( time ), customer, occupation,
								location, contract, costUnit, ticket,
								mode, /* restrict: */ false,
								industrialHours, networkSection,
								travelType, travelResource, clearance, kilometers,
								partPercent, planPercent, diamantExportState, checked );
					}
				}
			}
		}

		try {
			boolean savingAllowed = timeTracker.plausibilityCheck();

			Log messages = timeTracker.getMessages();

			if ( savingAllowed ) {
				timeTracker.save( false );

				timeTracker.reload( false, true );

				return true;
			}
			else {
				// On a refused check, a warning and all tracker messages are collected in one log,
				// shown in the tracker's view or, without one, in the application's current view.
				MemoryLog log = new SimpleMemoryLog( application );
				log.log( LogLevel.WARNING, new LocalizedString( "TimeTracker",
						"Data was not saved" ) );

				log.logAll( messages );

				View view = timeTracker.getTimeTrackerView();
				if ( view != null ) {
					view.showLog( log, false, true );
				}
				else {
					application.getCurrentView().showLog( log, false, true );
				}

				timeTracker.save( true );
				return false;
			}
		}
		catch ( DatastoreException ex ) {
			application.log( ex );
			return true;
		}
		catch ( ApplicationException ex2 ) {
			application.log( ex2 );
			return true;
		}
	}

	/**
	 * Formats a string representation of a time period.
	 * 
	 * @param start Start time. Null is allowed.
	 * @param end End time. Null is allowed.
	 * 
	 * @return String representation of <code>start</code> and <code>end</code>,
	 * e.g. "08:00-12:30"
	 */
	protected String formatPeriod( DateTime start, DateTime end ) {
		// Hours and minutes are zero-padded to two digits; a null start or end is left out.
		// Example: start 8:05 with end null gives "08:05", start null with end 12:30 gives
		// "-12:30", both null give "".
		String periodCaption = "";

		if ( start != null ) {
			int hours = start.get( java.util.Calendar.HOUR_OF_DAY );
			String hs = "" + hours;
			if ( hours < 10 ) {
				hs = "0" + hours;
			}

			int minutes = start.get( java.util.Calendar.MINUTE );
			String ms = "" + minutes;
			if ( minutes < 10 ) {
				ms = "0" + minutes;
			}

			periodCaption += hs + ":" + ms;
		}

		if ( end != null ) {
			int hours = end.get( java.util.Calendar.HOUR_OF_DAY );
			String hs = "" + hours;
			if ( hours < 10 ) {
				hs = "0" + hours;
			}

			int minutes = end.get( java.util.Calendar.MINUTE );
			String ms = "" + minutes;
			if ( minutes < 10 ) {
				ms = "0" + minutes;
			}

			periodCaption += "-" + hs + ":" + ms;
		}

		return periodCaption;
	}
}
