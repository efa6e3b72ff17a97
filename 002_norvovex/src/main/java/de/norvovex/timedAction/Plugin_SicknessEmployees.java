/*
 * Reports employees whose longest run of consecutive sick days in a period reaches a threshold.
 * The period comes from the additional information (the Text01 period string first, otherwise
 * DateTime01/DateTime02), defaulting to the current month. The threshold comes from Number05 and
 * defaults to 3. All WorkingTime entries marked as Sickness in the period are read in date order
 * and grouped per employee. getSuccessiveDaysSick then finds each employee's longest series, and
 * one combined text is mailed unchanged to every recipient only if at least one employee
 * qualified.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

	public class Plugin_SicknessEmployees extends AbstractPlugin  {

		public Plugin_SicknessEmployees (Application application, TimedActionPlugins timedActions) {
			super(timedActions, "SicknessEmployees", RECIPIENTS_AS_DEFINED);
		}

		@Override
		public void performAction (Application application, PlannedAction action, Document nullSource, MailRecipient[] recipients,CollectedMails mails){
			String subject = application.getCaption("TimedActions", "SicknessEmployees");
			DateTime begin = null;
			DateTime end = null;
			DocumentLink addInfoLink = action.getAdditionalInformation();
			Document addInfo = null;
			int	thresholdDays = 3;
			if (addInfoLink != null) {
				addInfoLink.setAccessControl(false);
				try {
					// A failed load is logged and the defaults for period and threshold apply.
					addInfo = application.getDocument(addInfoLink);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (addInfo != null){
					// Use the period text value (preferred):
					String period = addInfo.stringValue("Text01");
					if (period == null){
						// Use the start and end date values:
						begin = addInfo.dateTimeValue("DateTime01");
						end = addInfo.dateTimeValue("DateTime02");
					}
					else {
						// Create a TimePeriod object from the period string
						TimePeriod timePeriod = DateUtils.createPeriod(period);
						begin = timePeriod.getStart();
						end = timePeriod.getEnd();
					}
					// get minimum threshold of sickness days:
					if (!addInfo.getValue("Number05").isNull()) {
						thresholdDays = addInfo.intValue("Number05");
					}
				}
			}
			// Default interval: the current month.
			if (begin==null) {
				// The default begin is the start of the first day of the current month.
				begin = new DateTime();  // This moment
				begin.setMidnight(false);
				begin.set (java.util.Calendar.DAY_OF_MONTH, 1);  // First day
			}
			if (end==null) {
				// The end is derived from begin, so a configured begin of the 15th with no end
				// gives the 14th of the next month, set to the end of that day.
				end = new DateTime(begin);  // First day of current month
				end.add(java.util.Calendar.MONTH, 1);  // First day of next month
				end.add(java.util.Calendar.DAY_OF_MONTH, -1);  // Last day of current month
				end.setMidnight(true);
			}
			// Now search all sickness days in the interval:
			Query query = new Query();
			query.setDocumentType ("WorkingTime");
			// Access control is off so sickness entries of all employees are found, not just those
			// the current user may read.
			query.setAccessControl (false);
			query.add (Query.exp("Date", ">=", new Value(begin)));
			query.add (Query.exp("Date", "<=", new Value(end)));
			query.add (Query.exp("Presence","=", new Value("Sickness")));
			// Ascending date order is required, because getSuccessiveDaysSick compares each entry
			// with the one before it.
			query.ascend("Date");

			CollectionDocument result = application.performQuery (query);

			ValueList employees = new ValueListImpl(application);
			// Grouping relies on DocumentLink's equals and hashCode to map entries of the same
			// employee to one collection; each collection keeps the query's date order.
			Map sicknessDaysMap = new HashMap();
			// Group the sickness days by employee:
			for (int i=0;i<result.getDocumentCount();i++) {
				Document wtDoc = result.getDocument(i);
				DocumentLink empLink = wtDoc.documentLinkValue("Employee");
				employees.add(new Value(empLink), (byte) 1);
				CollectionDocument sicknessDays = new CollectionDocumentImpl(application);
				if (sicknessDaysMap.containsKey(empLink)) {
					sicknessDays = (CollectionDocumentImpl) sicknessDaysMap.get(empLink);
				}
				sicknessDays.addDocument(wtDoc);
				sicknessDaysMap.put(empLink, sicknessDays);
			}

			// Employees are sorted by the application's descriptive sorting, which fixes their
			// order in the message.
			employees.sort (application.getDescriptiveSorting());
			String message = "";
			for (int empIndex = 0; empIndex < employees.size(); empIndex++) {
				DocumentLink empLink = employees.get(empIndex).documentLinkValue();
				CollectionDocument sicknessDays = (CollectionDocumentImpl) sicknessDaysMap.get(empLink);
				SicknessInterval si = getSuccessiveDaysSick (sicknessDays,application,empLink);
				int successiveDaysSick = si.getDaysOff();
				// Example with threshold 3: a series of three days is reported, a series of two is
				// not.
				if (successiveDaysSick >= thresholdDays) {
					String beginDate = "";
					String endDate = "";
					if (si.getBegin() != null){
						beginDate = si.getBegin().getDateString();
					}
					if (si.getEnd() != null){
						endDate = si.getEnd().getDateString();
					}
					// Each qualifying employee adds one localized line with name, day count and
					// the first and last day of the series, followed by a blank line.
					message += new LocalizedString("TimedActions", "Employee $0 recorded $1 days off sick: $2 - $3", application.getCaption(empLink, false),"" + successiveDaysSick, beginDate, endDate).toString(application);
					message += "\n\n";
				}
			}
			// An empty message means nobody reached the threshold, so no mail is added.
			if (!message.equals("")){
				for (int i=0;i<recipients.length;i++) {
					mails.add(recipients[i], subject, subject,message);
				}
			}
		}


		public void performAction (Application application, PlannedAction action, Document source, User recipient, CollectedMails mails) {

		}


		@Override
		public Collection getSources (Application application, PlannedAction action) {
			return null;
		}

		/*
		 * Finds the longest series of successive sickness days. The documents are expected to be sorted by date.
		 * Days between two sickness days that the employee's calendar reports as non-working don't break the series.
		 *
		 * @return the longest series with its first and last day
		 */
		private SicknessInterval getSuccessiveDaysSick (CollectionDocument daysSick, Application application, DocumentLink employeeLink) {

			// Counting starts at 1, so begin and end are replaced only when a series longer than
			// one day is found; otherwise they keep the current local time.
			int maxNumber = 1;
			int number = 1;

			employeeLink.setAccessControl(false);
			Document employee = null;
			try {
				employee = application.getDocument(employeeLink);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
			}

			DateTime begin = application.getLocalTime().now();
			DateTime end = application.getLocalTime().now();

			if (employee == null){
				// An employee that cannot be loaded yields zero days, with the current time as
				// both begin and end.
				return new SicknessInterval(begin, end,0);
			}

			Projectile projectile = application.getComponentOfType(Projectile.class);
			// Non-working days are judged with the calendar chosen by the employee's Filiale
			// value.
			Calendar calendar = projectile.getCalendar(employee.stringValue("Filiale"));

			DateTime previousDate = null;
			DateTime localBegin = application.getLocalTime().now();
			DateTime localEnd = application.getLocalTime().now();

			for (int i=0; i<daysSick.getDocumentCount(); i++) {

				Document wtDoc = daysSick.getDocument (i);
				DateTime date = wtDoc.dateValue("Date");

				if (i==0) {
					localBegin = new DateTime (date);
				}
				// localEnd always follows the latest entry, while localBegin moves only when a
				// series starts again.
				localEnd = new DateTime(date);

				if (previousDate != null) {

					// A second entry on the same day neither lengthens nor breaks the series.
					if (previousDate.daysTill(date) == 0) {
						// Same day as the previous entry: the series keeps its length.
					}
					// The previous entry is the day before:
					else if (previousDate.daysTill(date) == 1) {
						number++;
					}
					else {
						// A Friday followed by a Monday continues the series (day of week: 6 = Friday, 2 = Monday):
						if ((previousDate.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY) && (date.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.MONDAY)) {
							number++;
						}
						else {
							// Otherwise check the days in between with the employee's calendar:
							DateTime rangeDate = new DateTime (previousDate);
							rangeDate.add (java.util.Calendar.DAY_OF_MONTH, 1);

							boolean gap = false;
							while (rangeDate.compare(date) < 0) {
								if (calendar.isWorkingDay(projectile, employee, rangeDate) != 2) {
									gap = true;
								}
								rangeDate.add (java.util.Calendar.DAY_OF_MONTH, 1);
							}

							if (!gap) {
								number++;
							} else {
								// After a gap a new series starts at the current entry.
								number = 1;
								localBegin = new DateTime (date);
							}

						}

					}
				}

				// Example: sick Monday, Tuesday and Wednesday, then Friday with a gap on Thursday.
				// The maximum reaches 3 with Monday to Wednesday, and Friday restarts the count at
				// 1 without replacing that interval.
				if (number > maxNumber){
					maxNumber = number;
					// Save the interval of the longest series so far:
					begin = new DateTime(localBegin);
					end = new DateTime(localEnd);
				}
				previousDate = date;
			}

			return new SicknessInterval(begin,end,maxNumber);
		}

		/**
		 * Holds the result of getSuccessiveDaysSick: the first and last day of the longest series
		 * and its length in days.
		 */
		private class SicknessInterval {
			private DateTime begin;
			private DateTime end;
			private int daysOff;

			private SicknessInterval(DateTime begin, DateTime end, int daysOff){
				setBegin(begin);
				setEnd(end);
				setDaysOff(daysOff);
			}


			public DateTime getBegin() {
				return begin;
			}

			public void setBegin(DateTime begin) {
				this.begin = begin;
			}

			public DateTime getEnd() {
				return end;
			}

			public void setEnd(DateTime end) {
				this.end = end;
			}

			public int getDaysOff() {
				return daysOff;
			}

			public void setDaysOff(int daysOff) {
				this.daysOff = daysOff;
			}
		}
	}
